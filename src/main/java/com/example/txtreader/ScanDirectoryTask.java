/*
 * Scans one directory. Each entry the filter accepts is passed to MainActivity.scanFile with this
 * task's type and the same filter. Afterwards the guide flag is cleared and the finish time is
 * logged.
 */
package com.example.txtreader;

import com.example.txtreader.util.Logger;

import java.io.File;
import java.io.FileFilter;

class ScanDirectoryTask implements Runnable{
    final FileFilter filter;
    final MainActivity activity;
    final File txtDirectory;
    final String type;

    ScanDirectoryTask(MainActivity mainActivity, File file, FileFilter filefilter, String s){
        activity = mainActivity;
        txtDirectory = file;
        filter = filefilter;
        type = s;
    }

    @Override
    public void run(){
        File[] candidates = txtDirectory.listFiles(filter);
        // listFiles returns null when the path can't be listed; nothing is scanned then, but
        // showGuide is still cleared.
        if (candidates != null && candidates.length != 0) {
            for (File candidate : candidates) {
                activity.scanFile(candidate, type, filter);
            }
        }
        activity.showGuide = false;
        Logger.info("MainActivity", System.currentTimeMillis() + " finish finding txt files and stat " +
                "rank by letter in " + type);
    }
}
