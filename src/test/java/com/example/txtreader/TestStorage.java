package com.example.txtreader;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: a storage folder mounted as the device's external storage, books in it, waiting for the app's threads. */
public final class TestStorage {
    private TestStorage() {
    }

    /** Mounts root as external storage and grants the storage permissions, as a user would. */
    public static File mount(File root) {
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return root;
    }

    /** Writes text to root/relativePath in the given charset and returns the file. */
    public static File book(File root, String relativePath, String text, String charset) throws IOException {
        File file = new File(root, relativePath);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(charset));
        }
        return file;
    }

    /** A book of the given chapters, each a heading 第N章 and paragraphs of text. */
    public static String chapters(int count, int paragraphs) {
        StringBuilder text = new StringBuilder();
        for (int c = 1; c <= count; c++) {
            text.append("第").append(c).append("章 风起\n");
            for (int p = 0; p < paragraphs; p++) {
                text.append("\u3000\u3000少年走在山路上。路边的石碑刻着").append(c).append('-').append(p).append("。\n");
            }
        }
        return text.toString();
    }

    /** Lets the app's worker threads finish and runs what they posted to the main thread. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
