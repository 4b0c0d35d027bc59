/*
 * Collects storage root paths: the primary external storage directory first, then a root for each
 * app files folder the support library reports. Each of those roots is cut back from the folder's
 * path and added only once. The mounted-state check is a separate call that getStoragePaths does
 * not make.
 */
package com.example.txtreader.util;

import android.content.Context;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's external storage roots.
 */
public class StorageUtil {

    /**
     * The primary root first, then each further volume that holds an app files folder, with the
     * "/Android/data/&lt;package&gt;/files" tail cut off.
     */
    public static String[] getStoragePaths(Context context) {
        List<String> paths = new ArrayList<String>();
        paths.add(getSdRootPath());
        String tail = "/Android/data/" + context.getPackageName() + "/files";
        for (File dir : ContextCompat.getExternalFilesDirs(context, null)) {
            if (dir == null) {
                continue;
            }
            String path = dir.getAbsolutePath();
            int end = path.indexOf(tail);
            // Only a path that contains the tail after its first character gives a root; for
            // example "/storage/sdcard1/Android/data/<pkg>/files" gives "/storage/sdcard1".
            if (end > 0) {
                path = path.substring(0, end);
                // The primary volume's folder usually trims to the root already added first, and
                // this check keeps it from being listed twice.
                if (!paths.contains(path)) {
                    paths.add(path);
                }
            }
        }
        return paths.toArray(new String[paths.size()]);
    }

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getSdRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
