/*
 * Exposes the bookList and allBookList tables under the com.example.txtreader authority, backed by
 * one DatabaseHelper that onCreate builds. query, update and delete pass the URI through
 * QueryArgs, so they accept list URIs and URIs with a trailing book path. insert and getType go
 * through the static UriMatcher, which recognises only a numeric trailing segment. Each write
 * method notifies observers of a URI, and query registers its cursor on the requested URI so those
 * notifications reach it.
 */
package com.example.txtreader.model;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class TxtReaderContentProvider extends ContentProvider {
	
    private static UriMatcher uriMatcher;
    
    private DatabaseHelper dbHelper;
    
    static {
    	// With NO_MATCH, match returns -1 for any unregistered URI, which falls to the default
    	// branches of getType and insert.
    	uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    	uriMatcher.addURI("com.example.txtreader", "bookList", BookListColumn.BOOK_LIST);
    	uriMatcher.addURI("com.example.txtreader", "bookList/#", BookListColumn.BOOK_ITEM);
    	uriMatcher.addURI("com.example.txtreader", "allBookList", AllBookListColumn.BOOK_LIST);
    	uriMatcher.addURI("com.example.txtreader", "allBookList/#", AllBookListColumn.BOOK_ITEM);
    }
    
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        QueryArgs queryArgs = new QueryArgs(uri, selection, selectionArgs);
        int count = db.delete(queryArgs.tableName, queryArgs.selection, queryArgs.selectionArgs);
        // Observers are notified even when no row matched and count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

	@Override
	public String getType(Uri uri) {
		// Both tables share the list and the single-row MIME types.
		switch (uriMatcher.match(uri)) {
		case BookListColumn.BOOK_LIST:
		case AllBookListColumn.BOOK_LIST:
			return "vnd.android.cursor.dir/vnd.example.txtreader";
		case BookListColumn.BOOK_ITEM:
		case AllBookListColumn.BOOK_ITEM:
			return "vnd.android.cursor.item/vnd.example.txtreader";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long rowID = 0;
		// Only the two list URIs can insert; an item URI such as bookList/5 throws here.
		switch (uriMatcher.match(uri)) {
		case BookListColumn.BOOK_LIST:
			rowID = db.insert("bookList", null, values);
			break;
		case AllBookListColumn.BOOK_LIST:
			rowID = db.insert("allBookList", null, values);
			break;
		default:
			throw new IllegalArgumentException("Illegal URI " + uri);
		}
		// SQLiteDatabase.insert returns -1 on failure, so a failed insert reaches the exception
		// below. A new row 5 inserted through .../bookList returns .../bookList/5.
		if (rowID > 0) {
			Uri rowUri = ContentUris.withAppendedId(uri,
					rowID);
			getContext().getContentResolver().notifyChange(rowUri, null);
			return rowUri;
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	@Override
	public boolean onCreate() {
		// Building the helper does not open the file; the database is created or upgraded on the
		// first getWritableDatabase call from a query or a write.
		dbHelper = new DatabaseHelper(getContext());
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		QueryArgs queryArgs = new QueryArgs(uri, selection, selectionArgs);
		Cursor cursor = db.query(queryArgs.tableName, projection,
				queryArgs.selection, queryArgs.selectionArgs, null, null,
				sortOrder);
		// Ties the cursor to the requested URI so that a later notifyChange on that URI tells the
		// cursor's observers to reload.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		QueryArgs queryArgs = new QueryArgs(uri, selection, selectionArgs);
		int count = db.update(queryArgs.tableName, values, queryArgs.selection,
				queryArgs.selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Codes 1 to 4 are distinct across both interfaces, so one UriMatcher can route all four
	 * patterns.
	 */
	private interface BookListColumn {
		static final int BOOK_LIST = 1;
		static final int BOOK_ITEM = 2;
	}

	private interface AllBookListColumn {
		static final int BOOK_LIST = 3;
		static final int BOOK_ITEM = 4;
	}
}
