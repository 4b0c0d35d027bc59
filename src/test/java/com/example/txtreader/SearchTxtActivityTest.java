/*
 * Robolectric tests drive SearchTxtActivity end to end over a TemporaryFolder that is mounted as
 * external storage. Books reach the screen in one of two ways: through MainActivity's first-start
 * scan (openSearch), or as rows inserted straight into the allBookList provider (searchOver). The
 * tests then check the screen's list, letter index, row buttons, selection bar, deletions, imports
 * and result. The app's worker threads are awaited by polling: waitFor repeats TestStorage.settle
 * until a condition holds, and start returns only after the loading dialog has closed. Assertions
 * read the activity's package-visible fields and query the provider through resolver.
 */
package com.example.txtreader;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.example.txtreader.model.AllBookListColumns;
import com.example.txtreader.model.BookListColumns;
import com.example.txtreader.model.BookRecord;
import com.example.txtreader.util.BookDao;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTxtActivityTest {
    /**
     * JUnit makes a fresh folder for each test, so every test starts with empty storage.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    /**
     * Queries go through the application's resolver, so rows that the activities insert or delete
     * are seen here.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * Ten days ago: 10 × 86 400 000 ms. Books with this modification time are expected under their
     * letter headers. 红楼, touched one hour ago, is expected under 最近.
     */
    private final long old = System.currentTimeMillis() - 10L * 86400000;
    /**
     * Two chapter headings, each followed by two lines. The chapter offsets asserted in
     * importButtonImportsOneBook follow from the UTF-8 bytes that come before 第2章.
     */
    private static final String TEXT = "第1章 风起\n少年走在山路上。\n山路很长。\n第2章 云涌\n少年走到了城里。\n城里很热闹。\n";
    /**
     * Kept so that backReturnsChangeAndLibraryReloads can deliver the search result back to this
     * MainActivity and check its adapter.
     */
    private MainActivity main;
    /**
     * The start that MainActivity recorded. Tests reuse its intent to open a second search screen
     * and to route the result back.
     */
    private ShadowActivity.IntentForResult started;
    /**
     * Set by openSearch or addRows. Expected paths are built from it.
     */
    private File root;

    /** Books in a mounted folder, the library's first-start scan, then the import dialog's search choice. */
    private SearchTxtActivity openSearch() throws Exception {
        // Points external storage at the temp folder and grants both storage permissions before
        // MainActivity looks for books.
        root = TestStorage.mount(storage.getRoot());
        // Five books in two folders, all aged ten days. The names cover Latin letters, Chinese and
        // digits, so several header kinds appear.
        for (String name : new String[]{"novels/Alpha.txt", "novels/Beta.txt", "三国.txt", "1984.txt", "novels/Cherry.txt"}) {
            TestStorage.book(root, name, TEXT, "UTF-8").setLastModified(old);
        }
        // The only book modified within the last hour.
        TestStorage.book(root, "novels/红楼.txt", TEXT, "UTF-8")
                .setLastModified(System.currentTimeMillis() - 3600000);
        // The launcher intent, so MainActivity starts the way a launcher would start it.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.example.txtreader");
        main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Waits up to about 20 s for showGuide to turn false. A timeout does not fail here; the
        // clicks that follow would fail instead.
        waitFor(() -> !main.showGuide);
        main.findViewById(R.id.cj).performClick();
        // The second click goes to the dialog that the first click opened, found as the latest
        // dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.ea).performClick();
        // Robolectric only records the start. This pops the recorded start, and request code 1
        // shows it was made for a result.
        started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        return start(started.intent);
    }

    private static SearchTxtActivity start(Intent intent) throws Exception {
        // setup runs the activity through create, start and resume. Waiting on loadingDialog then
        // covers the background load; a dialog that is not showing ends the wait at once.
        SearchTxtActivity search = Robolectric.buildActivity(SearchTxtActivity.class, intent).setup().get();
        waitFor(() -> !search.loadingDialog.isShowing());
        return search;
    }

    /** Lets the app's threads work until done holds (at most about 20 s). */
    private static void waitFor(BooleanSupplier done) throws Exception {
        // At most 20 rounds of settle, each 20 sleeps of 50 ms plus a main-looper idle, so about
        // 20 s. The loop returns early once done holds and never fails by itself.
        for (int i = 0; i < 20 && !done.getAsBoolean(); i++) TestStorage.settle();
    }

    /** The shown row of the book with this display name (scrolled into view). */
    private static View row(SearchTxtActivity search, String name) {
        for (int i = 0; i < search.listItems.size(); i++) {
            Object item = search.listItems.get(i);
            if (item instanceof BookRecord && ((BookRecord) item).getBookName().equals(name)) {
                // A row far down has no view holder until it is scrolled in and laid out. Without
                // the scroll and idle, findViewHolderForAdapterPosition would return null.
                search.recyclerView.scrollToPosition(i);
                shadowOf(Looper.getMainLooper()).idle();
                return search.recyclerView.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        // Headers are Strings in listItems, so only book rows can match.
        throw new AssertionError(name + " not listed");
    }

    /** Headers as they are, books by display name. */
    private static List<String> items(SearchTxtActivity search) {
        List<String> out = new ArrayList<>();
        for (Object item : search.listItems) {
            // Headers are wrapped in brackets so the expected lists can tell them apart from
            // books, for example "[A]" next to "Alpha".
            out.add(item instanceof String ? "[" + item + "]" : ((BookRecord) item).getBookName());
        }
        return out;
    }

    private static List<String> index(SearchTxtActivity search) {
        List<String> out = new ArrayList<>();
        // Each letterSections entry is a map whose "letter" value is the label shown in the index.
        for (Object map : search.letterSections) out.add((String) ((java.util.Map) map).get("letter"));
        return out;
    }

    private int count(android.net.Uri uri, String path) {
        // Counts rows whose book_path matches exactly; 0 means the book is absent from that table.
        try (Cursor c = resolver.query(uri, null, "book_path = ?", new String[]{path}, null)) {
            return c.getCount();
        }
    }

    private static String toast() {
        // Idles first so that toasts posted from worker callbacks are shown. Only the latest toast
        // is returned, so tests that expect two toasts check the earlier one with showedToast.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static String message() {
        // Reads the message of the latest dialog; that dialog must have an android.R.id.message
        // view.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void confirm() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Dialog wait = ShadowDialog.getLatestDialog();  // the batch task's loading dialog
        // Waits up to about 20 s for the batch task's dialog to close, so the assertions that
        // follow see its result.
        waitFor(() -> !wait.isShowing());
    }

    @Test
    public void listShowsBooksUnderTheirHeaders() throws Exception {
        SearchTxtActivity search = openSearch();
        // The recent book leads under 最近. Letter groups follow, 三国 appears under S, and the
        // digit-named 1984 comes last under #.
        assertEquals(Arrays.asList("[最近]", "红楼", "[A]", "Alpha", "[B]", "Beta", "[C]", "Cherry", "[S]", "三国", "[#]", "1984"),
                items(search));
        View alpha = row(search, "Alpha");
        // The size is the file's byte length followed by " B".
        assertEquals(new File(root, "novels/Alpha.txt").length() + " B", ((TextView) alpha.findViewById(R.id.ec)).getText().toString());
        // Expected with the same pattern resource the row is formatted with, applied to the old
        // timestamp.
        assertEquals(new java.text.SimpleDateFormat(search.getString(R.string.at)).format(old),
                ((TextView) alpha.findViewById(R.id.ed)).getText().toString());
        // The row shows the book's folder with a trailing slash, not the file name.
        assertEquals(root.getPath() + "/novels/", ((TextView) alpha.findViewById(R.id.ee)).getText().toString());
        assertEquals(View.GONE, search.findViewById(R.id.c8).getVisibility());
    }

    @Test
    public void letterIndexScrollsToHeader() throws Exception {
        SearchTxtActivity search = openSearch();
        // Four seconds of looper time with no scrolling; the index is expected to be hidden by
        // then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.GONE, search.listView.getVisibility());
        // Any scroll of the list is expected to show the index again.
        search.recyclerView.scrollBy(0, 20);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, search.listView.getVisibility());
        assertEquals(Arrays.asList("最近", "A", "B", "C", "S", "#"), index(search));
        // Child 1 is the entry labelled A, since the index reads 最近, A, B, C, S, #.
        View entry = search.listView.getChildAt(1);
        touch(search, entry, MotionEvent.ACTION_DOWN);
        assertEquals(View.VISIBLE, search.letterOverlay.getVisibility());
        assertEquals("A", search.letterOverlay.getText().toString());
        LinearLayoutManager layout = (LinearLayoutManager) search.recyclerView.getLayoutManager();
        // Pressing A puts A's header at the first visible position.
        assertEquals(search.listItems.indexOf("A"), layout.findFirstVisibleItemPosition());
        touch(search, entry, MotionEvent.ACTION_UP);
        assertEquals(View.GONE, search.letterOverlay.getVisibility());
        // Entry 0 is 最近, which scrolls back to position 0.
        touch(search, search.listView.getChildAt(0), MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(0, layout.findFirstVisibleItemPosition());
        // 2.1 s after that press, with no ACTION_UP sent, both the index and the overlay are
        // expected hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(View.GONE, search.listView.getVisibility());
        assertEquals(View.GONE, search.letterOverlay.getVisibility());
    }

    private static void touch(SearchTxtActivity search, View entry, int action) {
        long now = SystemClock.uptimeMillis();
        // x = 5 and y at the vertical middle of the entry. getY is relative to the index view,
        // which is the view receiving the event. Idling afterwards lets posted scrolls and
        // visibility changes run.
        MotionEvent event = MotionEvent.obtain(now, now, action, 5, entry.getY() + entry.getHeight() / 2f, 0);
        search.listView.dispatchTouchEvent(event);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void importButtonImportsOneBook() throws Exception {
        SearchTxtActivity search = openSearch();
        String beta = root.getPath() + "/novels/Beta.txt";
        row(search, "Beta").findViewById(R.id.eg).performClick();
        // toast() idles first, so the message posted when the import finishes is shown.
        assertEquals("导入完成", toast());
        try (Cursor c = resolver.query(BookListColumns.CONTENT_URI, new String[]{"book_name", "book_summary",
                "book_chapters"}, "book_path = ?", new String[]{beta}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Beta", c.getString(0));
            // Summary expected: the text with every line break turned into a space and the
            // trailing space trimmed.
            assertEquals(TEXT.replace('\n', ' ').trim(), c.getString(1));
            // Chapters are "title%%%%%%offset" joined by "~~~~~~". The first offset is 0. The
            // second is the UTF-8 byte length of everything before 第2章, here the first chapter's
            // three lines.
            assertEquals("第1章 风起%%%%%%0~~~~~~第2章 云涌%%%%%%" + TEXT.substring(0, TEXT.indexOf("第2章")).getBytes("UTF-8").length, c.getString(2));
        }
        // Beta was the only B book, so importing it also removes the B header and the B index
        // entry.
        assertFalse(items(search).contains("[B]"));
        assertFalse(index(search).contains("B"));

        // Puts Alpha on the shelf directly, so the next import finds it there.
        ContentValues values = new ContentValues();
        values.put("book_path", root.getPath() + "/novels/Alpha.txt");
        values.put("book_name", "Alpha");
        values.put("book_progress", 0.0);
        resolver.insert(BookListColumns.CONTENT_URI, values);
        row(search, "Alpha").findViewById(R.id.eg).performClick();
        // Called only to idle. The already-shelved message is then checked with showedToast, which
        // searches every toast shown.
        toast();
        assertTrue(ShadowToast.showedToast("这本书已经在书架上了"));
        assertFalse(items(search).contains("Alpha"));

        String gone = root.getPath() + "/1984.txt";
        // Deletes the file after it was listed, so the import finds it missing.
        new File(gone).delete();
        row(search, "1984").findViewById(R.id.eg).performClick();
        assertEquals("1984 已被删除或移动", toast());
        assertEquals(0, count(AllBookListColumns.CONTENT_URI, gone));
        assertEquals(0, count(BookListColumns.CONTENT_URI, gone));
        // Alpha and Beta have left, and now 1984 too; the A, B and # groups are gone because
        // nothing is left in them.
        assertEquals(Arrays.asList("[最近]", "红楼", "[C]", "Cherry", "[S]", "三国"), items(search));
    }

    @Test
    public void openButtonOpensReader() throws Exception {
        SearchTxtActivity search = openSearch();
        row(search, "三国").findViewById(R.id.ef).performClick();
        Intent read = shadowOf(search).getNextStartedActivity();
        assertEquals(ReadActivity.class.getName(), read.getComponent().getClassName());
        // The opened book travels to ReadActivity as a serialized BookRecord under "txt_info".
        assertEquals(root.getPath() + "/三国.txt", ((BookRecord) read.getSerializableExtra("txt_info")).getBookPath());
        // Opening a book also removes it from the list, and S goes with it because 三国 was that
        // group's only book.
        assertFalse(items(search).contains("三国"));
        assertFalse(index(search).contains("S"));
        ReadActivity reader = Robolectric.buildActivity(ReadActivity.class, read).setup().get();
        // Page lines carry no-break spaces as padding, so they are stripped before the first
        // paragraph is searched for.
        waitFor(() -> reader.reader.lines.toString().replace("\u00A0", "").contains("少年走在山路上。"));
        assertTrue(reader.reader.lines.toString().replace("\u00A0", "").contains("少年走在山路上。"));
    }

    @Test
    public void selectionDeletesAllBooks() throws Exception {
        SearchTxtActivity search = openSearch();
        row(search, "Alpha").performLongClick();
        // Long-press, then 600 ms of looper time before the bottom bar is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.VISIBLE, search.bottomBar.getVisibility());
        TextView all = search.findViewById(R.id.ca);
        all.performClick();
        // Each click flips the label between 取消全选 and 全选; two clicks leave nothing selected.
        assertEquals("取消全选", all.getText().toString());
        all.performClick();
        assertEquals("全选", all.getText().toString());
        Dialog before = ShadowDialog.getLatestDialog();
        search.findViewById(R.id.cb).performClick();
        // With nothing selected, cb only toasts, and cc opens no new dialog, since the latest
        // dialog is still the one from before.
        assertEquals("请先选择书籍", toast());
        search.findViewById(R.id.cc).performClick();
        assertSame(before, ShadowDialog.getLatestDialog());
        all.performClick();
        search.findViewById(R.id.cb).performClick();
        // All six books, 红楼 included, are selected.
        assertEquals("确定删除选中的 6 本书吗？文件也会被删除。", message());
        confirm();
        assertEquals("删除完成", toast());
        // Only files are counted at the root, because the novels folder itself stays; its listing
        // must be empty.
        assertEquals(0, root.listFiles(f -> f.isFile()).length + new File(root, "novels").list().length);
        try (Cursor c = resolver.query(AllBookListColumns.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        assertEquals(View.VISIBLE, search.findViewById(R.id.c8).getVisibility());
        assertEquals(View.GONE, search.bottomBar.getVisibility());
    }

    @Test
    public void backReturnsChangeAndLibraryReloads() throws Exception {
        SearchTxtActivity search = openSearch();
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(search.isFinishing());
        // The default passed is true, so reading false shows that the screen set the extra to
        // false when nothing changed.
        assertFalse(shadowOf(search).getResultIntent().getBooleanExtra("searchtxt_notify_update", true));

        // A second search screen from the same intent; the scanned books are still listed because
        // only Beta-less imports happened in other tests.
        search = start(started.intent);
        row(search, "Cherry").findViewById(R.id.eg).performClick();
        ViewGroup toolbar = search.findViewById(R.id.c7);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Every ImageButton directly under c7 is clicked; the screen is expected to finish
            // with RESULT_OK after one import.
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(search.isFinishing());
        Intent result = shadowOf(search).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // MainActivity's list stays empty until the result is delivered.
        assertEquals(0, main.adapter.getItemCount());
        // Delivers the result as a reply to the recorded start, after which the library is
        // expected to list the imported Cherry.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertEquals(1, main.adapter.getItemCount());
        assertEquals("Cherry", ((BookRecord) main.bookList.get(0)).getBookName());
    }

    /** allBookList rows (name, first letter, age) as MainActivity.saveBook writes them, each with its file; then the
     * screen started as the import dialog starts it. */
    private SearchTxtActivity searchOver(Object... rows) throws Exception {
        // Rows go straight into allBookList, so no scan runs and the screen is started with no
        // extras.
        addRows(rows);
        return start(new Intent(RuntimeEnvironment.getApplication(), SearchTxtActivity.class));
    }

    private void addRows(Object... rows) throws Exception {
        // Mounts on each call; a second call, as in groupingRules, keeps the same root and adds
        // more files.
        root = TestStorage.mount(storage.getRoot());
        // Rows come in triples of name, first letter and age in milliseconds. Each book's file is
        // written to root/name.txt.
        for (int i = 0; i < rows.length; i += 3) {
            File file = TestStorage.book(root, rows[i] + ".txt", TEXT, "UTF-8");
            ContentValues values = new ContentValues();
            values.put("book_path", file.getPath());
            values.put("book_name", (String) rows[i]);
            values.put("book_length", file.length());
            values.put("book_name_firstletter", (String) rows[i + 1]);
            // Stored as a timestamp: now minus the age, for example now − 3 600 000 for RECENT.
            values.put("last_modify_time", System.currentTimeMillis() - (Long) rows[i + 2]);
            values.put("parent_path", "");
            values.put("sd_root", root.getPath());
            resolver.insert(AllBookListColumns.CONTENT_URI, values);
        }
    }

    /**
     * One hour and three days in milliseconds, boxed because addRows takes its rows as Object and
     * casts them to Long.
     */
    private static final Long RECENT = 3600000L, OLD = 3 * 86400000L;

    @Test
    public void groupingRules() throws Exception {
        SearchTxtActivity search = searchOver();
        assertEquals(0, search.listItems.size());
        // With no rows, the list is empty and c8 is shown.
        assertEquals(View.VISIBLE, search.findViewById(R.id.c8).getVisibility());

        addRows("张三", "Z", RECENT, "Apple", "A", RECENT, "Alpha", "A", OLD, "北京", "B", OLD, "007", "#", OLD,
                "Opened", "O", OLD);
        // Opened is on the shelf as well, so it is expected to be left out, and no O header
        // appears.
        BookDao.insertBook(new BookRecord("Opened", root.getPath() + "/Opened.txt", 0, "", ""), resolver);
        search = start(new Intent(RuntimeEnvironment.getApplication(), SearchTxtActivity.class));
        // Recent books sit under 最近 whatever their letter and are not repeated under it, so Apple
        // does not appear under A.
        assertEquals(Arrays.asList("[最近]", "Apple", "张三", "[A]", "Alpha", "[B]", "北京", "[#]", "007"), items(search));
        assertEquals(Arrays.asList("最近", "A", "B", "#"), index(search));
    }

    @Test
    public void rowButtonsDoNothingInSelectionModeSoTheSelectedBookIsDeleted() throws Exception {
        SearchTxtActivity search = searchOver("Aa", "A", OLD, "Ab", "A", OLD, "Ac", "A", OLD);
        // Taken from the screen because the order inside the A group is not fixed here. Position 0
        // is the "[A]" header, so positions 1 to 3 are the books.
        List<String> shown = items(search);
        row(search, shown.get(2)).performLongClick();
        // In selection mode the import button of another row is expected to do nothing.
        row(search, shown.get(1)).findViewById(R.id.eg).performClick();
        search.findViewById(R.id.cb).performClick();
        confirm();
        assertFalse(new File(root, shown.get(2) + ".txt").exists());
        assertTrue(new File(root, shown.get(1) + ".txt").exists() && new File(root, shown.get(3) + ".txt").exists());
        // The book whose button was clicked is neither imported nor deleted; only the selected one
        // loses its file.
        assertEquals(0, count(BookListColumns.CONTENT_URI, root.getPath() + "/" + shown.get(1) + ".txt"));
    }

    @Test
    public void selectionArithmetic() throws Exception {
        SearchTxtActivity search = searchOver("Apple", "A", RECENT, "张三", "Z", RECENT, "Alpha", "A", OLD,
                "Avon", "A", OLD, "北京", "B", OLD, "007", "#", OLD);
        assertEquals(Arrays.asList("[最近]", "Apple", "张三", "[A]", "Avon", "Alpha", "[B]", "北京", "[#]", "007"),
                items(search));
        // The long-press selects 张三, and each bk click adds one more row, making three.
        row(search, "张三").performLongClick();
        ((View) row(search, "北京").findViewById(R.id.bk)).performClick();
        ((View) row(search, "007").findViewById(R.id.bk)).performClick();
        search.findViewById(R.id.cb).performClick();
        assertEquals("确定删除选中的 3 本书吗？文件也会被删除。", message());
        confirm();
        // 北京 and 007 were the only books under B and #, so both groups and their index letters are
        // removed; 最近 keeps Apple.
        assertEquals(Arrays.asList("[最近]", "Apple", "[A]", "Avon", "Alpha"), items(search));
        assertEquals(Arrays.asList("最近", "A"), index(search));
        assertFalse(new File(root, "北京.txt").exists());
        assertTrue(new File(root, "Avon.txt").exists());
        assertEquals(0, count(AllBookListColumns.CONTENT_URI, root.getPath() + "/007.txt"));
        assertEquals(1, count(AllBookListColumns.CONTENT_URI, root.getPath() + "/Avon.txt"));

        ((View) row(search, "Apple").findViewById(R.id.bk)).performClick();
        ((View) row(search, "Alpha").findViewById(R.id.bk)).performClick();
        // Removed after selection, so the batch import meets a missing file partway through.
        new File(root, "Alpha.txt").delete();
        search.findViewById(R.id.cc).performClick();
        assertEquals("确定把选中的 2 本书导入书架吗？", message());
        confirm();
        // Apple and Alpha leave the list, and 最近 disappears with its last book.
        assertEquals(Arrays.asList("[A]", "Avon"), items(search));
        assertEquals(Arrays.asList("A"), index(search));
        assertEquals(1, count(BookListColumns.CONTENT_URI, root.getPath() + "/Apple.txt"));
        assertEquals(0, count(BookListColumns.CONTENT_URI, root.getPath() + "/Alpha.txt"));
        // The missing book is dropped from allBookList too, not only skipped.
        assertEquals(0, count(AllBookListColumns.CONTENT_URI, root.getPath() + "/Alpha.txt"));
        assertTrue(ShadowToast.showedToast("Alpha 已被删除或移动"));
        // The missing-file toast comes first and the completion toast last.
        assertEquals("导入完成", toast());
    }

    @Test
    public void withoutStorageItToastsAndCloses() throws Exception {
        TestStorage.mount(storage.getRoot());
        // Storage is set up, then reported as unmounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        SearchTxtActivity search = Robolectric.buildActivity(SearchTxtActivity.class).setup().get();
        // Waits until the screen is finishing and some toast has been shown, because both happen
        // after background work.
        waitFor(() -> search.isFinishing() && ShadowToast.getTextOfLatestToast() != null);
        assertTrue(search.isFinishing());
        assertEquals(search.getString(R.string.br), ShadowToast.getTextOfLatestToast());
    }
}
