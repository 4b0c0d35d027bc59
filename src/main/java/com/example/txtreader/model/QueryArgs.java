/*
 * Turns a content URI and the caller's filter into the table name, WHERE clause and arguments that
 * the provider passes to SQLite. A one-segment URI names the table and keeps the filter unchanged.
 * A two-segment URI also restricts the rows to the book_path given in its second segment. Any
 * other segment count, or a table other than bookList or allBookList, throws
 * IllegalArgumentException.
 */
package com.example.txtreader.model;

import android.net.Uri;
import android.text.TextUtils;

public class QueryArgs {
    public final String tableName;
    public final String selection;
    public final String[] selectionArgs;

    public QueryArgs(Uri uri, String selection, String[] selectionArgs) {
        if (uri.getPathSegments().size() == 1) {
            tableName = tableNameOf(uri);
            this.selection = selection;
            this.selectionArgs = selectionArgs;
        } else if (uri.getPathSegments().size() == 2) {
            tableName = tableNameOf(uri);
            // Example: .../bookList/x with selection if_opened = ? and args {1} becomes book_path
            // = ? AND if_opened = ? with args {x, 1}.
            this.selection = "book_path = ? " +
                    (TextUtils.isEmpty(selection) ? "" : " AND " + selection);
            // the book path from the uri is bound as the first argument
            String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
            args[0] = uri.getPathSegments().get(1);
            if (selectionArgs != null) {
                System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
            }
            this.selectionArgs = args;
        } else {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }
    }

    private static String tableNameOf(Uri uri) {
        String name = uri.getPathSegments().get(0);
        if (!"bookList".equals(name) && !"allBookList".equals(name)) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }
        return name;
    }
}
