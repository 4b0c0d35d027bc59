/*
 * FileFilter for the book scan. Files pass when they end in .txt and are at least 612 bytes, and
 * directories pass unless excluded. For both, the pattern only decides whether the exclusion list
 * is checked.
 */
package com.example.txtreader;

import android.text.TextUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

class TxtFileFilter implements FileFilter {
    final MainActivity activity;
    final String bad_textend[];
    final String bad_textstart[];
    final Pattern pattern;

    TxtFileFilter(MainActivity mainActivity, Pattern pattern, String[] textend,
                  String[] textstart) {
        activity = mainActivity;
        this.pattern = pattern;
        bad_textend = textend;
        bad_textstart = textstart;
    }

    @Override
    public boolean accept(File file) {
        boolean accepted = false;
        String name = file.getName().toLowerCase();
        if (file.isFile()) {
            // The name was lowercased, so NOTES.TXT also passes; a 500-byte a.txt is rejected for
            // size.
            if (name.endsWith(".txt") && file.length() >= 612L) {
                String baseName = name.substring(0, name.length() - 4);
                if (pattern.matcher(baseName).matches()) {
                    // For a base name matching the pattern, a bad_textend word at its start or end
                    // rejects the file. Names that don't match skip this check and are accepted.
                    for (String word : bad_textend) {
                        if (baseName.startsWith(word) || baseName.endsWith(word)) {
                            return false;
                        }
                    }
                }
                accepted = true;
            }
        } else if (file.isDirectory()) {
            // A directory that matches the pattern is rejected only when its lowercased name
            // exactly equals an entry of bad_textstart.
            if (pattern.matcher(name).matches()) {
                for (String dirName : bad_textstart) {
                    if (TextUtils.equals(name, dirName)) {
                        return false;
                    }
                }
            }
            accepted = true;
        }

        return accepted;
    }
}
