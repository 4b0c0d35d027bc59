package com.example.txtreader.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.example.txtreader.model.AllBookListColumns;
import com.example.txtreader.model.BookListColumns;
import com.example.txtreader.model.BookPageFactory;
import com.example.txtreader.model.BookRecord;

import java.io.File;
import java.io.IOException;

/**
 * The bookList row of a book: the library list reads it, and ReadActivity reads its progress and
 * chapters.
 */
public class BookDao {

    /**
     * Builds the record of a book file, for example one opened from outside the app, and writes
     * its bookList row unless there is one already, whose chapter title the record then takes.
     */
    public static BookRecord createRecord(String path, ContentResolver resolver) {
        File file = new File(path);
        String name = file.getName();
        if (name.toLowerCase().endsWith(".txt")) {
            name = name.substring(0, name.length() - 4);
        }
        // Like MainActivity.saveBook, the parent path is kept relative to the storage root.
        String sdRoot = StorageUtil.getSdRootPath();
        String parentPath = file.getParent();
        if (parentPath != null && path.startsWith(sdRoot + "/")) {
            parentPath = parentPath.replace(sdRoot, "").replaceFirst("/", "");
        } else {
            sdRoot = null;
        }
        BookRecord record = new BookRecord(name, path, file.length(), parentPath, sdRoot);
        Cursor cursor = resolver.query(BookListColumns.CONTENT_URI, new String[]{"current_chapter_title"},
                "book_path = ? ", new String[]{path}, null);
        if (cursor != null && cursor.moveToFirst()) {
            record.setCurrentChapterTitle(cursor.getString(0));
        } else {
            insertBook(record, resolver);
        }
        if (cursor != null) {
            cursor.close();
        }
        return record;
    }

    /**
     * Inserts the bookList row at progress 0, with the summary (read from the file when the
     * record has none) and the chapter list as BookPageFactory.getChapterList gives it
     * ("name%%%%%%offset" joined by "~~~~~~"), and marks the allBookList row opened.
     */
    public static void insertBook(BookRecord record, ContentResolver resolver) {
        String path = record.getBookPath();
        if (record.getSummaryText() == null) {
            record.setSummaryText(UriUtil.readSummary(path));
        }
        String chapters = "";
        try {
            chapters = new BookPageFactory().openFile(path).getChapterList();
        } catch (IOException e) {
            Logger.error("BookDao", "no chapters for " + path + ": " + e);
        }
        ContentValues values = new ContentValues();
        values.put("book_name", record.getBookName());
        values.put("book_path", path);
        values.put("book_length", record.getLength());
        values.put("book_summary", record.getSummaryText());
        values.put("book_chapters", chapters);
        values.put("book_progress", 0.0);
        values.put("last_read_time", System.currentTimeMillis());
        resolver.insert(BookListColumns.CONTENT_URI, values);

        ContentValues opened = new ContentValues();
        opened.put("if_opened", 1);
        resolver.update(AllBookListColumns.CONTENT_URI, opened, "book_path = ? ", new String[]{path});
    }

    /**
     * Whether bookList has a row for the file path.
     */
    public static boolean contains(String path, ContentResolver resolver) {
        Cursor cursor = resolver.query(BookListColumns.CONTENT_URI, new String[]{"_id"},
                "book_path = ? ", new String[]{path}, null);
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }
}
