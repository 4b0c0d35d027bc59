/*
 * Builds a version-1 TXTReader database by hand, with the book 甲 on the shelf and opened and the
 * book 乙 only listed, then starts the screens to check that the app upgrades it when it opens. The
 * test checks the shelf, the sd_root and parent_path columns read back through the allBookList
 * provider, the search list and the folder browser. The helpers share one flow: book writes the
 * files, start launches a screen and pumps the main looper through idle, and texts flattens the
 * visible labels so that assertions can match them.
 */
package com.example.txtreader.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.txtreader.FileSelectActivity;
import com.example.txtreader.MainActivity;
import com.example.txtreader.R;
import com.example.txtreader.SearchTxtActivity;
import com.example.txtreader.TestStorage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    /**
     * JUnit makes a fresh folder before each test and deletes it afterwards, so the files and
     * mount root never leak between tests.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Walks the tree depth first and wraps each shown TextView's text in bars, so that
     * contains("|甲|") matches a whole label and not part of a longer one. A group with two shown
     * labels 甲 and 乙 yields "|甲||乙|", and hidden views add nothing.
     */
    private static String texts(View view) {
        String texts = view instanceof TextView && view.isShown() ? "|" + ((TextView) view).getText() + "|" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts += texts(((ViewGroup) view).getChildAt(i));
        }
        return texts;
    }

    /**
     * Runs 20 rounds of a 50 ms sleep followed by running the main looper's queue, about one
     * second in all, so that work posted from other threads in that time still reaches the main
     * thread.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    private Activity start(Class<? extends Activity> type) throws InterruptedException {
        // setup() takes the activity through create, start and resume before the looper is pumped.
        Activity screen = Robolectric.buildActivity(type, new Intent(app, type)).setup().get();
        idle();
        return screen;
    }

    /**
     * Creates the missing folders, then writes one chapter heading and one line as UTF-8, and
     * returns the file's path for the database rows.
     */
    private static String book(File root, String relative) throws Exception {
        File file = new File(root, relative);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "第1章 风起\n少年走在山路上。\n".getBytes("UTF-8"));
        return file.getPath();
    }

    @Test
    public void version1DatabaseIsUpgradedOnOpenAndItsBooksAreListed() throws Exception {
        File root = TestStorage.mount(storage.getRoot());
        String read = book(root, "书/甲.txt"), unread = book(root, "书/武侠/乙.txt");
        // The parent directory is created because openOrCreateDatabase fails when the databases
        // folder does not exist yet.
        File file = app.getDatabasePath("TXTReader");
        file.getParentFile().mkdirs();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
        v1.execSQL("create table bookList(_id integer primary key autoincrement not null, book_name text not null, "
                + "book_path text not null, book_length long, book_summary text, book_chapters text, "
                + "current_chapter_title text, book_progress double not null)");
        // This allBookList has no sd_root or parent_path columns. 甲 is marked opened (if_opened 1)
        // and 乙 is not.
        v1.execSQL("create table allBookList(_id integer primary key autoincrement not null, book_name text not null, "
                + "book_path text not null, book_name_firstletter text not null, book_length long, "
                + "if_opened int default 0, last_modify_time long)");
        v1.execSQL("insert into bookList(book_name, book_path, book_length, book_progress) values ('甲', ?, 30, 0.25)",
                new Object[]{read});
        v1.execSQL("insert into allBookList(book_name, book_path, book_name_firstletter, book_length, if_opened, "
                + "last_modify_time) values ('甲', ?, 'J', 30, 1, 0), ('乙', ?, 'Y', 30, 0, 0)", new Object[]{read, unread});
        // The stored user version of 1 is what marks the file as old, and closing it lets the app
        // open it itself.
        v1.setVersion(1);
        v1.close();
        // The user of version 1 has opened the app before.
        app.getSharedPreferences("main_top_pref", Context.MODE_PRIVATE).edit().putBoolean("if_first_time_open", false).commit();

        assertTrue(texts(start(MainActivity.class).getWindow().getDecorView()).contains("|甲|"));
        String rows = "";
        // Sorting by book_name puts 乙 (U+4E59) before 甲 (U+7532), which fixes the order of the
        // expected string.
        try (Cursor c = app.getContentResolver().query(AllBookListColumns.CONTENT_URI,
                new String[]{"book_name", "sd_root", "parent_path"}, null, null, "book_name")) {
            while (c.moveToNext()) rows += c.getString(0) + c.getString(1) + ":" + c.getString(2) + " ";
        }
        // Each row is name, then sd_root, ":" and parent_path. 乙 at root/书/武侠/乙.txt splits into
        // the mount root and the relative folder "书/武侠", with no file name and no leading slash.
        assertEquals("乙" + root.getPath() + ":书/武侠 甲" + root.getPath() + ":书 ", rows);
        String search = texts(start(SearchTxtActivity.class).getWindow().getDecorView());
        // Search lists only unopened books, so 乙 appears and the opened 甲 does not.
        assertTrue(search, search.contains("|乙|") && !search.contains("|甲|"));
        RecyclerView folders = start(FileSelectActivity.class).findViewById(R.id.c9);
        // Clicks the visible row labelled 书 and then 武侠, pumping the looper after each click so
        // that the list rebinds before the next label is searched.
        for (String folder : new String[]{"书", "武侠"}) {
            for (int i = 0; i < folders.getChildCount(); i++) {
                if (texts(folders.getChildAt(i)).contains("|" + folder + "|")) folders.getChildAt(i).performClick();
            }
            idle();
        }
        assertTrue(texts(folders), texts(folders).contains("|乙|"));
    }
}
