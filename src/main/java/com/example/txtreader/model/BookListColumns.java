package com.example.txtreader.model;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column set and content URI for the bookList table.
 */
public class BookListColumns implements BaseColumns{
	
    /**
     * Also the base of the URI that insert returns for a bookList row.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.example.txtreader/bookList");
}
