/*
 * Holds the content URI for the allBookList table, plus the standard column names from
 * BaseColumns.
 */
package com.example.txtreader.model;

import android.net.Uri;
import android.provider.BaseColumns;

public class AllBookListColumns implements BaseColumns{
    public static final Uri CONTENT_URI = Uri.parse("content://com.example.txtreader/allBookList");
}
