package com.example.txtreader.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.example.txtreader.model.BookPageFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * File paths behind picked URIs, and the summary text of a book file.
 */
public class UriUtil {

    private static final int SUMMARY_LENGTH = 100;

    /**
     * The file path of a picked image: the path of a "file" URI, or the MediaStore data column of
     * a "content" URI. Null when neither gives one.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (cursor.moveToFirst() && column >= 0) {
                        return cursor.getString(column);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * The first 100 characters of the book's text, decoded with the charset that
     * BookPageFactory.detectCharset finds, with each run of blanks made one space. An empty
     * string when the file is missing or cannot be read.
     */
    public static String readSummary(String path) {
        File file = new File(path);
        String charset = BookPageFactory.detectCharset(file);
        if (charset == null) {
            return "";
        }
        byte[] buf = new byte[1024];
        int len = 0;
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                int n;
                while (len < buf.length && (n = in.read(buf, len, buf.length - len)) > 0) {
                    len += n;
                }
            } finally {
                in.close();
            }
            String text = new String(buf, 0, len, charset).replaceAll("[\\s\\u3000\\uFEFF]+", " ").trim();
            return text.length() > SUMMARY_LENGTH ? text.substring(0, SUMMARY_LENGTH) : text;
        } catch (IOException e) {
            return "";
        }
    }
}
