package com.example.txtreader.model;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column set and content URI for the bookList table.
 */
public class BookListColumns implements BaseColumns{
	
    /**
     * Also used as the base of every URI that insert returns.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.example.txtreader/bookList");
}
