/*
 * Drives the book provider only through a ContentResolver. It covers inserting, querying, updating
 * and deleting in both tables, observer notifications, per-book URIs whose last segment is the
 * encoded book path, and URIs that must raise IllegalArgumentException. The helpers item, insert
 * and names build those URIs and rows and read back the names in sorted order.
 */
package com.example.txtreader.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class TxtReaderContentProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private final Uri books = BookListColumns.CONTENT_URI, a = item("/s/a.txt");

    /**
     * Uri.encode also escapes slashes, so the whole path becomes one segment: "/s/a.txt" becomes
     * "%2Fs%2Fa.txt".
     */
    private static Uri item(String bookPath) {
        return Uri.withAppendedPath(BookListColumns.CONTENT_URI, Uri.encode(bookPath));
    }

    private void insert(String path, String name, double progress) {
        ContentValues values = new ContentValues();
        values.put("book_path", path);
        values.put("book_name", name);
        values.put("book_progress", progress);
        resolver.insert(books, values);
    }

    /**
     * Concatenates book_name for the matching rows in name order. It returns "" when no row
     * matches, which lets one string assert both content and order.
     */
    private String names(Uri uri, String selection, String... args) {
        String names = "";
        try (Cursor c = resolver.query(uri, new String[]{"book_name"}, selection, args, "book_name")) {
            while (c.moveToNext()) names += c.getString(0);
        }
        return names;
    }

    @Test
    public void resolverInsertsQueriesUpdatesAndDeletesEachTableAndNotifiesObservers() {
        // An array lets the anonymous observer change the count.
        final int[] changes = {0};
        // Registering on the authority root with descendants on means that changes under either
        // table's URI are counted.
        resolver.registerContentObserver(Uri.parse("content://com.example.txtreader"), true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes[0]++;
            }
        });
        insert("/s/a.txt", "a", 0.5);
        insert("/s/b.txt", "b", 0.1);
        ContentValues all = new ContentValues();
        all.put("book_path", "/s/a.txt");
        all.put("book_name", "a");
        all.put("book_name_firstletter", "A");
        // An empty table gives the first row id 1, so the returned URI is the table URI with /1
        // appended.
        assertEquals(ContentUris.withAppendedId(AllBookListColumns.CONTENT_URI, 1), resolver.insert(AllBookListColumns.CONTENT_URI, all));
        assertEquals("ab", names(books, null));
        assertEquals("b", names(books, "book_progress < ?", "0.3"));
        assertEquals("a", names(AllBookListColumns.CONTENT_URI, "book_name_firstletter = ?", "A"));

        ContentValues rename = new ContentValues();
        rename.put("book_name", "c");
        assertEquals(1, resolver.update(books, rename, "book_name = ?", new String[]{"a"}));
        assertEquals(1, resolver.delete(books, "book_name = ?", new String[]{"b"}));
        assertEquals("c", names(books, null));
        // Five changes are counted: three inserts, one update and one delete. Queries add none.
        assertEquals(5, changes[0]);
    }

    @Test
    public void bookPathUriNarrowsTheCallersSelectionWithOrWithoutArguments() {
        insert("/s/a.txt", "a", 0.5);
        insert("/s/b.txt", "b", 0.5);
        // The path in the URI is combined with the caller's selection. a (0.5) passes "> 0.3", and
        // with "> 0.7" nothing is left.
        assertEquals("a", names(a, "book_progress > ?", "0.3"));
        assertEquals("", names(a, "book_progress > ?", "0.7"));
        assertEquals("a", names(a, "book_progress > 0.3"));
        // Without a selection, the per-book URI still limits the delete to a alone, so b remains.
        assertEquals(1, resolver.delete(a, null, null));
        assertEquals("b", names(books, null));
    }

    /**
     * fail() throws AssertionError, which the catch does not take, so the test fails if the call
     * returns normally.
     */
    private static void refused(Runnable call) {
        try {
            call.run();
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void unknownTablesAndInsertsBeyondWholeTablesAreRefused() {
        Uri unknown = Uri.parse("content://com.example.txtreader/books");
        refused(() -> resolver.query(unknown, null, null, null, null));
        // A segment after the book path matches no pattern.
        refused(() -> resolver.query(a.buildUpon().appendPath("x").build(), null, null, null, null));
        refused(() -> resolver.insert(unknown, new ContentValues()));
        // Inserts are refused on single-row URIs, whether keyed by path or by id. Only whole-table
        // URIs accept them.
        refused(() -> resolver.insert(a, new ContentValues()));
        refused(() -> resolver.insert(ContentUris.withAppendedId(AllBookListColumns.CONTENT_URI, 3), new ContentValues()));
    }
}
