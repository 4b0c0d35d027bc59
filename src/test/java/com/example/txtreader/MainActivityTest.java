/*
 * Robolectric tests for MainActivity, the library screen. The @Before method writes five files
 * under a mounted temporary root, start() builds, focuses and settles the activity, and restart()
 * destroys the current instance and builds a new one so state saved in the provider or preferences
 * is read again. Helpers read provider tables as pipe-joined strings, insert rows into the
 * recent-books table the way the reader does, read the texts of the recent list's rows and send
 * raw touch events for taps and long presses. The tests cover the storage scan and its filter,
 * recent-list order and loading, the reader round trip, reset and delete, cover picking, drawer
 * items, import sources, the permission flows and the search box.
 */
package com.example.txtreader;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.example.txtreader.model.AllBookListColumns;
import com.example.txtreader.model.BookListColumns;
import com.example.txtreader.model.BookRecord;
import com.example.txtreader.util.BookDao;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Mounted as root in books() before each test.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    /**
     * The application's content resolver is used so queries do not depend on which activity
     * instance is alive.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private File root;
    /**
     * Kept so that restart() can drive the old instance through pause, stop and destroy before
     * building a new one.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void books() throws Exception {
        root = TestStorage.mount(storage.getRoot());
        // The scan records only a, b and c: the empty d.txt and tencent/e.txt never appear in the
        // all-books table. b is written in GBK.
        TestStorage.book(root, "a.txt", TestStorage.chapters(3, 4), "UTF-8");
        TestStorage.book(root, "小说/b.txt", TestStorage.chapters(2, 2), "GBK");
        TestStorage.book(root, "Download/novels/c.txt", "c", "UTF-8");
        TestStorage.book(root, "d.txt", "", "UTF-8");
        TestStorage.book(root, "tencent/e.txt", "e", "UTF-8");
    }

    private MainActivity start() throws InterruptedException {
        main = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        TestStorage.settle();
        return main.get();
    }

    private MainActivity restart() throws InterruptedException {
        // The old instance is torn down first so that only one MainActivity is live when the next
        // one starts.
        main.pause().stop().destroy();
        return start();
    }

    /** Rows of a table as "col|col|..." strings. */
    private List<String> rows(Uri uri, String order, String... columns) {
        // Each row becomes its columns joined by '|', for example "b|<path>|0" for three columns.
        // The query uses the given order, which may be null.
        List<String> rows = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(uri, columns, null, null, order)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder(c.getString(0));
                for (int i = 1; i < columns.length; i++) row.append('|').append(c.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** A bookList row, as the reader leaves it. */
    private void read(String rel, double progress, long time) {
        ContentValues v = new ContentValues();
        // The name drops ".txt" and the folder, so "小说/b.txt" becomes "b". The path is absolute
        // under root, as the scan stores it.
        v.put("book_name", new File(rel).getName().replace(".txt", ""));
        v.put("book_path", new File(root, rel).getPath());
        v.put("book_progress", progress);
        // The summary embeds rel so that shown() output identifies each row.
        v.put("book_summary", "about " + rel);
        v.put("last_read_time", time);
        app.getContentResolver().insert(BookListColumns.CONTENT_URI, v);
    }

    /** The texts of the recent list's rows: name, progress, summary. */
    private List<String> shown(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        RecyclerView list = activity.recyclerView;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Joins the three text views with spaces, for example "b 阅读至 40.0% about 小说/b.txt".
            texts.add(((TextView) row.findViewById(R.id.co)).getText() + " " + ((TextView) row.findViewById(R.id.cp)).getText()
                    + " " + ((TextView) row.findViewById(R.id.cq)).getText());
        }
        return texts;
    }

    private void touch(MainActivity activity, int row, boolean longPress) {
        RecyclerView list = activity.recyclerView;
        View child = list.getChildAt(row);
        // Touches 5 pixels inside the row's top-left corner so the event lands on that row.
        float x = child.getLeft() + 5, y = child.getTop() + 5;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            // Holding for a second between down and up turns the tap into a long press.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Idling lets the click or long-click handlers run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void firstStartScansStorageAndLaterStartsFollowIt() throws Exception {
        MainActivity activity = start();
        // The first-start scan has finished, so the guide flag is cleared.
        assertFalse(activity.showGuide);
        File b = new File(root, "小说/b.txt");
        List<String> rows = rows(AllBookListColumns.CONTENT_URI, "book_name", "book_name", "book_path", "book_length",
                "book_name_firstletter", "last_modify_time", "parent_path", "sd_root");
        assertEquals(3, rows.size());
        assertTrue(rows.get(0).startsWith("a|" + new File(root, "a.txt").getPath() + "|"));
        // A full row holds name, absolute path, length, upper-case first letter, modification
        // time, folder relative to the root and the root path.
        assertEquals("b|" + b.getPath() + "|" + b.length() + "|B|" + b.lastModified() + "|小说|" + root.getPath(), rows.get(1));
        // Nested folders are stored relative to the root with '/' separators.
        assertTrue(rows.get(2).endsWith("|Download/novels|" + root.getPath()));

        new File(root, "a.txt").delete();
        TestStorage.book(root, "小说/f.txt", "f", "UTF-8");
        restart();  // drops a, adds f
        assertEquals(List.of("b", "c", "f"), rows(AllBookListColumns.CONTENT_URI, "book_name", "book_name"));
        b.delete();
        restart();  // within the hour: no check for gone files
        assertEquals(List.of("b", "c", "f"), rows(AllBookListColumns.CONTENT_URI, "book_name", "book_name"));
    }

    @Test
    public void scanFilterSkipsListedFoldersAndAffixes() throws Exception {
        for (String rel : new String[]{"Books/g.txt", "小说/h.TXT", "Tencent/i.txt", "mycache/j.txt",
                ".thumbnails/k.txt", "小说/l.md", "小说/无后缀"}) {
            TestStorage.book(root, rel, "text", "UTF-8");
        }
        start();
        assertEquals(List.of("a", "b", "c", "g", "h"), rows(AllBookListColumns.CONTENT_URI, "book_name", "book_name"));
    }

    @Test
    public void recentListShowsReadBooksLastReadFirst() throws Exception {
        read("a.txt", 12.5, 1);
        read("小说/b.txt", 40, 2);
        // gone.txt has no file on disk. It is not shown and is removed from bookList when the list
        // loads.
        read("gone.txt", 90, 3);
        MainActivity activity = start();
        // Rows come newest last_read_time first, and progress is shown with one decimal.
        assertEquals(List.of("b 阅读至 40.0% about 小说/b.txt", "a 阅读至 12.5% about a.txt"), shown(activity));
        assertEquals(List.of("a", "b"), rows(BookListColumns.CONTENT_URI, "book_name", "book_name"));
    }

    @Test
    public void recentListLoadGivesPathNameRoundedProgressAndChapter() throws Exception {
        read("a.txt", 33.336, 1);
        ContentValues v = new ContentValues();
        // A null summary comes back as an empty string, and 33.336 rounds to 33.34.
        v.putNull("book_summary");
        v.put("current_chapter_title", "第2章 风起");
        app.getContentResolver().update(BookListColumns.CONTENT_URI, v, null, null);
        BookRecord book = (BookRecord) start().bookList.get(0);
        assertEquals(new File(root, "a.txt").getPath() + "|a|33.34||第2章 风起", book.getBookPath() + "|" + book.getBookName()
                + "|" + book.getProgress() + "|" + book.getSummaryText() + "|" + book.getCurrentChapterTitle());
    }

    @Test
    public void tapOpensReaderAndItsProgressComesBackFirst() throws Exception {
        read("a.txt", 10, 1);
        read("小说/b.txt", 20, 2);
        MainActivity activity = start();
        // Row 1 is a, which has the older read time. Tapping it starts ReadActivity with request
        // code 2.
        touch(activity, 1, false);
        ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, open.requestCode);
        assertEquals(ReadActivity.class.getName(), open.intent.getComponent().getClassName());
        ActivityController<ReadActivity> reader = Robolectric.buildActivity(ReadActivity.class, open.intent).setup();
        TestStorage.settle();
        reader.get().onBackPressed();
        reader.pause().stop().destroy();
        Intent back = shadowOf(reader.get()).getResultIntent();
        // The reader's result is fed back by hand through receiveResult. Afterwards a moves to the
        // top with the progress the reader returned.
        shadowOf(activity).receiveResult(open.intent, shadowOf(reader.get()).getResultCode(), back);
        double progress = ((BookRecord) back.getSerializableExtra("txt_info")).getProgress();
        assertTrue(progress > 10);
        assertEquals(List.of("a 阅读至 " + progress + "% about a.txt", "b 阅读至 20.0% about 小说/b.txt"), shown(activity));
    }

    @Test
    public void longPressResetsOrDeletesABook() throws Exception {
        start();
        for (String rel : new String[]{"a.txt", "小说/b.txt"}) {
            // Records are created outside the activity, and restart() makes the recent list load
            // them.
            BookDao.createRecord(new File(root, rel).getPath(), app.getContentResolver());
        }
        MainActivity activity = restart();
        // The row order of the two new records is not fixed, so a's row is found by its text.
        touch(activity, shown(activity).get(0).startsWith("a ") ? 0 : 1, true);
        // The positive button removes a from the recent list and clears its if_opened flag, while
        // b keeps 1.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, shown(activity).size());
        assertTrue(shown(activity).get(0).startsWith("b 阅读至 0.0% 第1章 风起"));
        assertEquals(List.of("b"), rows(BookListColumns.CONTENT_URI, null, "book_name"));
        assertEquals(List.of("a|0", "b|1", "c|0"), rows(AllBookListColumns.CONTENT_URI, "book_name", "book_name", "if_opened"));

        touch(activity, 0, true);
        // The neutral button deletes b's file and its rows in both tables, then shows the
        // string-b0 toast.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(new File(root, "小说/b.txt").exists());
        assertEquals(activity.getString(R.string.b0), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), shown(activity));
        assertEquals(List.of(), rows(BookListColumns.CONTENT_URI, null, "book_name"));
        assertEquals(List.of("a|0", "c|0"), rows(AllBookListColumns.CONTENT_URI, "book_name", "book_name", "if_opened"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)  // as the start command draws
    public void coverIsPickedKeptAndCleared() throws Exception {
        File picture = new File(root, "cover.png");
        // A 300x600 all-red image is written as PNG under root to be picked as the cover.
        BufferedImage red = new BufferedImage(300, 600, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 300; x++) for (int y = 0; y < 600; y++) red.setRGB(x, y, 0xFF0000);
        ImageIO.write(red, "png", picture);
        MainActivity activity = start();
        activity.coverImage.performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the cover dialog starts an ACTION_PICK request with code 3. It is answered
        // with RESULT_OK (-1) and the picture's file Uri.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, -1, new Intent().setData(Uri.fromFile(picture)));
        assertEquals(Color.RED, cover(activity));
        // The cover is still red after a restart, so the choice is persisted.
        activity = restart();
        assertEquals(Color.RED, cover(activity));
        activity.coverImage.performClick();
        // The neutral button clears the cover, so the centre pixel is no longer red.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(Color.RED, cover(activity));
    }

    /** The colour at the middle of the cover. */
    private static int cover(MainActivity activity) {
        Bitmap bitmap = ((BitmapDrawable) activity.coverImage.getDrawable()).getBitmap();
        // Sampling the centre pixel avoids depending on the bitmap's exact size or edges.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void drawerItemsWork() throws Exception {
        MainActivity activity = start();
        boolean night = activity.nightMode;
        Menu menu = null;
        // From the second pass on, the night item is invoked first and the activity is re-read
        // from the controller, so three passes check off, on and off again. The item title names
        // the mode it would switch to.
        for (boolean expected : new boolean[]{night, !night, night}) {  // the night item switches both ways
            if (menu != null) {
                menu.performIdentifierAction(R.id.el, 0);
                shadowOf(Looper.getMainLooper()).idle();
                activity = main.get();
            }
            assertEquals(expected, activity.nightMode);
            menu = ((NavigationView) activity.findViewById(R.id.ck)).getMenu();
            assertEquals(expected ? "日间模式" : "夜间模式", menu.findItem(R.id.el).getTitle().toString());
        }

        // This item copies string bk to the clipboard and starts an ACTION_SENDTO mailto with the
        // same address.
        menu.performIdentifierAction(R.id.ej, 0);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(activity.getString(R.string.bk), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + activity.getString(R.string.bk), mail.getDataString());
        menu.performIdentifierAction(R.id.ei, 0);
        assertEquals("market://details?id=com.example.txtreader", shadowOf(activity).getNextStartedActivity().getDataString());
        // With checkActivities(true), starts that resolve to no activity fail, and both the market
        // and mail items fall back to the bm toast.
        shadowOf(app).checkActivities(true);
        menu.performIdentifierAction(R.id.ei, 0);
        assertEquals(activity.getString(R.string.bm), ShadowToast.getTextOfLatestToast());
        menu.performIdentifierAction(R.id.ej, 0);
        assertEquals(activity.getString(R.string.bm), ShadowToast.getTextOfLatestToast());
        shadowOf(app).checkActivities(false);
        // eh shows a dialog whose message is string y, and ek starts BookSettingActivity.
        menu.performIdentifierAction(R.id.eh, 0);
        assertEquals(activity.getString(R.string.y), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        menu.performIdentifierAction(R.id.ek, 0);
        assertEquals(BookSettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void importButtonOpensChosenSourceAndReloads() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.cj).performClick();
        // e8 is checked by default. Choosing e9 and confirming with ea starts FileSelectActivity
        // with request code 4.
        assertTrue(((RadioButton) dialog().findViewById(R.id.e8)).isChecked());
        dialog().findViewById(R.id.e9).performClick();
        dialog().findViewById(R.id.ea).performClick();
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(4, next.requestCode);
        assertEquals(FileSelectActivity.class.getName(), next.intent.getComponent().getClassName());
        read("a.txt", 5, 1);
        // The row inserted before the result shows up, so the result reloads the recent list.
        shadowOf(activity).receiveResult(next.intent, -1, new Intent());
        assertEquals(1, shown(activity).size());

        activity.findViewById(R.id.cj).performClick();
        // The last choice is remembered: e9 is now preselected.
        assertTrue(((RadioButton) dialog().findViewById(R.id.e9)).isChecked());
        dialog().findViewById(R.id.e8).performClick();
        dialog().findViewById(R.id.ea).performClick();
        next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, next.requestCode);
        assertEquals(SearchTxtActivity.class.getName(), next.intent.getComponent().getClassName());
        read("小说/b.txt", 5, 2);
        // The search screen's result carries "searchtxt_notify_update" true, and that triggers the
        // reload.
        shadowOf(activity).receiveResult(next.intent, -1, new Intent().putExtra("searchtxt_notify_update", true));
        assertEquals(2, shown(activity).size());

        // While showGuide is set, confirming the dialog only shows the v toast and starts nothing.
        activity.showGuide = true;  // as while the first scan runs
        activity.findViewById(R.id.cj).performClick();
        dialog().findViewById(R.id.ea).performClick();
        assertEquals(activity.getString(R.string.v), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void importWithoutPermissionAsksThenScansAndOffersTheDialog() throws Exception {
        String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(app).denyPermissions(storagePermissions);
        MainActivity activity = start();
        activity.findViewById(R.id.cj).performClick();
        // Without permission, the import click requests storage permissions and scans nothing yet.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0, rows(AllBookListColumns.CONTENT_URI, null, "book_name").size());
        shadowOf(app).grantPermissions(storagePermissions);
        // Once the grant reaches the callback, the scan records the three books and the import
        // dialog, which contains e7, is shown.
        activity.onRequestPermissionsResult(asked.requestCode, storagePermissions, new int[]{0, 0});
        TestStorage.settle();
        assertEquals(3, rows(AllBookListColumns.CONTENT_URI, null, "book_name").size());
        assertTrue(dialog().isShowing());
        assertTrue(dialog().findViewById(R.id.e7) != null);
    }

    @Test
    public void importWhileTheFirstScanAfterTheStorageGrantRunsAsksToWait() throws Exception {
        String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(app).denyPermissions(storagePermissions);
        MainActivity activity = start();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity).getNextStartedActivityForResult();  // the system's prompt
        shadowOf(app).grantPermissions(storagePermissions);
        synchronized (activity.getAssets()) {  // the scan reads its skip lists under this lock: it is held up, still running
            activity.onRequestPermissionsResult(asked.requestCode, storagePermissions, new int[]{0, 0});
            activity.findViewById(R.id.cj).performClick();
            dialog().findViewById(R.id.ea).performClick();
            // The scan is held by the lock, so the table is still empty while import is refused.
            assertEquals(0, rows(AllBookListColumns.CONTENT_URI, null, "book_name").size());
        }
        assertEquals(activity.getString(R.string.v), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
        TestStorage.settle();
        // After the lock is released the scan completes and clears showGuide.
        assertFalse(activity.showGuide);
    }

    @Test
    public void searchTextIsKeptHintShowsOnceCancelClearsFocus() throws Exception {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        MainActivity activity = start();
        AlertDialog hint = dialog();
        // The first start shows the bg hint. After restart() the latest dialog is still this same
        // instance, so the hint is not shown again.
        assertEquals(activity.getString(R.string.bg), ((TextView) hint.findViewById(android.R.id.message)).getText().toString());
        hint.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextView edit = activity.findViewById(R.id.cg);
        edit.setText("我的书架");
        edit.requestFocus();
        View cancel = activity.findViewById(R.id.ch);
        // The cancel view shows while the search box has focus. Clicking it clears the focus and
        // hides it again.
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        assertFalse(edit.hasFocus());
        assertEquals(View.GONE, cancel.getVisibility());
        activity = restart();
        // The typed text survives a restart.
        assertEquals("我的书架", ((TextView) activity.findViewById(R.id.cg)).getText().toString());
        assertTrue(dialog() == hint);
    }
}
