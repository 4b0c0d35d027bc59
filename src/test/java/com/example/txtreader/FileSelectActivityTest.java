/*
 * Robolectric tests drive FileSelectActivity the way a user reaches it: open() writes text files
 * under a mounted temporary root, starts MainActivity so its first-start scan records them, then
 * clicks through the import dialog and builds FileSelectActivity from the intent MainActivity
 * started with request code 4. The helpers rows, row, tap and back read and operate the visible
 * children of the RecyclerView, and tap, back and rows idle the main looper so adapter changes
 * land before the next assertion. The tests cover folder navigation and titles, recursive
 * per-folder counts, single-row import and open, and batch delete and import behind confirm
 * dialogs. They also cover merging two storage roots into one tree and books whose files vanish
 * after the scan.
 */
package com.example.txtreader;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.example.txtreader.model.AllBookListColumns;
import com.example.txtreader.model.BookListColumns;
import com.example.txtreader.model.BookRecord;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The folder screen, started from the library screen's import dialog on the rows the first-start scan writes. */
@RunWith(RobolectricTestRunner.class)
public class FileSelectActivityTest {
    /**
     * Paths are relative to the mounted root. Two books sit at the root, three under Download in
     * two subfolders and two under 小说, so the root level shows two books and two folders with
     * counts 3 and 2.
     */
    private static final String[] BOOKS = {"根书.txt", "Alpha.txt", "Download/novels/斗破.txt",
            "Download/novels/Beta.txt", "Download/other/杂记.txt", "小说/凡人.txt", "小说/遮天.txt"};
    /**
     * Two chapter headings, each followed by a paragraph. bookRowImportsAndOpens checks that the
     * imported summary starts with the first heading and that the chapter data contains the
     * second.
     */
    private static final String TEXT = "第1章 山路\n\u3000\u3000少年走在山路上，风很大，天色渐渐暗了下来，远处传来钟声，他加快了脚步。\n"
            + "第2章 古庙\n\u3000\u3000夜里下起了雨，他在破庙里生起一堆火，火光映着墙上斑驳的壁画，久久不灭。\n";

    /**
     * The primary storage folder, turned into root by TestStorage.mount inside open().
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    /**
     * A second volume, scanned only when twoRoots is set.
     */
    @Rule
    public TemporaryFolder card = new TemporaryFolder();
    private File root;
    /**
     * Must be set before open() is called, because open() reads it right after the first-start
     * scan.
     */
    private boolean twoRoots;

    /** Writes the books, starts the app (first-start scan), picks the folder choice in the import dialog. */
    private FileSelectActivity open(String... books) throws Exception {
        // root is assigned here so that count() and the tests can resolve relative paths against
        // the mounted folder.
        root = TestStorage.mount(storage.getRoot());
        for (String rel : books) TestStorage.book(root, rel, TEXT, "UTF-8");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestStorage.settle();
        // Passing the card folder as both file and root path records its books under a separate
        // root, so the folder screen opens on a level that lists both roots.
        if (twoRoots) main.scanFile(card.getRoot(), card.getRoot().getPath(), null); // as startScan does for a second volume
        // Opens the import dialog, picks an option and confirms. The request-code check proves the
        // folder screen was chosen; MainActivityTest shows the other option starting
        // SearchTxtActivity with request code 1.
        main.findViewById(R.id.cj).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.e9).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ea).performClick();
        assertEquals(4, shadowOf(main).getNextStartedActivityForResult().requestCode);
        // The screen is built from the very intent MainActivity started, so it receives whatever
        // extras MainActivity attached.
        FileSelectActivity activity = Robolectric.buildActivity(FileSelectActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        TestStorage.settle();
        return activity;
    }

    /** The shown rows: a book's name, or a folder's name and count. */
    private static List<String> rows(Activity a) {
        // Idling first lets pending adapter updates reach the RecyclerView before its children are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = a.findViewById(R.id.c9);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only folder rows carry the count view. A null here marks a book row, which
            // contributes just its name.
            TextView count = list.getChildAt(i).findViewById(R.id.su);
            // Gives, for example, "Download 共 3 本" for a folder row and "Alpha" for a book row.
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.b6)).getText()
                    + (count == null ? "" : " " + count.getText()));
        }
        return rows;
    }

    private static View row(Activity a, String name) {
        RecyclerView list = a.findViewById(R.id.c9);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Compares only the first space-separated token, so a folder matches by its bare name.
            // Index i lines up with child i because rows() walks the children in the same order.
            if (rows(a).get(i).split(" ")[0].equals(name)) return list.getChildAt(i);
        }
        throw new AssertionError(name + " not in " + rows(a));
    }

    private static void tap(Activity a, String name) {
        row(a, name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void back(Activity a) {
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(FileSelectActivity a) {
        // String.valueOf turns a missing title into the text "null" instead of throwing.
        return String.valueOf(a.getSupportActionBar().getTitle());
    }

    /** The whole tree as the screen shows it, entering each folder and going back. */
    private static String tree(FileSelectActivity a) {
        // Recursive walk: each folder row is entered, its subtree is appended in brackets, and
        // back() returns to the parent, whose rows are still being iterated.
        StringBuilder out = new StringBuilder();
        for (String row : rows(a)) {
            out.append(row);
            // Only folder rows contain the count text, so this check tells folders from books.
            if (row.contains(" 共 ")) {
                tap(a, row.split(" ")[0]);
                out.append('[').append(tree(a)).append(']');
                back(a);
            }
            out.append(' ');
        }
        // trim removes the space appended after the last row.
        return out.toString().trim();
    }

    private static void confirm() {
        // The latest dialog is the confirm dialog raised by the button clicked just before, and
        // its positive button runs the action.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Binds the single placeholder of where to the absolute path under root, which matches how
     * book_path values are stored by the scan.
     */
    private int count(Uri uri, String where, String path) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, where,
                new String[]{new File(root, path).getPath()}, null)) {
            return c.getCount();
        }
    }

    @Test
    public void oneRootShowsItsFoldersAndBooksAtOnce() throws Exception {
        FileSelectActivity a = open(BOOKS);
        assertEquals(root.getPath(), title(a));
        // Books are listed before folders, and a folder count includes nested books: Download
        // holds novels (2) plus other (1), giving 3.
        assertEquals(Arrays.asList("Alpha", "根书", "Download 共 3 本", "小说 共 2 本"), rows(a));
    }

    @Test
    public void enterAndLeaveFolders() throws Exception {
        FileSelectActivity a = open(BOOKS);
        tap(a, "Download");
        assertEquals("Download", title(a));
        tap(a, "novels");
        assertEquals("novels", title(a));
        assertEquals(Arrays.asList("Beta", "斗破"), rows(a));
        back(a);
        assertEquals("Download", title(a));
        // The toolbar's ImageButton acts like back here, going from Download up to the root.
        Toolbar bar = a.findViewById(R.id.c7);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
        }
        assertEquals(root.getPath(), title(a));
        assertEquals(4, rows(a).size());

        // A long click enters selection mode, in which tapping a folder is refused with a toast
        // and the title stays on the root.
        row(a, "Alpha").performLongClick();
        tap(a, "Download");
        assertEquals("请先退出批量模式", ShadowToast.getTextOfLatestToast());
        assertEquals(root.getPath(), title(a));
        // The first back only leaves selection mode and hides the per-row selection view. The
        // second back, at the root, finishes with RESULT_OK.
        back(a);
        assertFalse(a.isFinishing());
        assertEquals(View.GONE, row(a, "Alpha").findViewById(R.id.bk).getVisibility());
        back(a);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void bookRowImportsAndOpens() throws Exception {
        FileSelectActivity a = open(BOOKS);
        // The per-row import button handles one book. The query then proves the import wrote a
        // summary and chapter data from the file's text.
        row(a, "Alpha").findViewById(R.id.eg).performClick();
        assertEquals("导入完成", ShadowToast.getTextOfLatestToast());
        try (Cursor c = a.getContentResolver().query(BookListColumns.CONTENT_URI,
                new String[]{"book_summary", "book_chapters"}, "book_path = ?",
                new String[]{new File(root, "Alpha.txt").getPath()}, null)) {
            assertTrue(c.moveToFirst());
            assertTrue(c.getString(0).startsWith("第1章"));
            assertTrue(c.getString(1).contains("第2章"));
        }
        // The trip into 小说 and back rebuilds the root level. The final assertion shows that both
        // the imported Alpha and the opened 根书 have left the list.
        tap(a, "小说");
        back(a);
        row(a, "根书").findViewById(R.id.ef).performClick();
        // Opening passes a BookRecord under "txt_info" that carries the book's absolute path.
        BookRecord opened = (BookRecord) shadowOf(a).getNextStartedActivity().getSerializableExtra("txt_info");
        assertEquals(new File(root, "根书.txt").getPath(), opened.getBookPath());
        tap(a, "小说");
        back(a);
        assertEquals(Arrays.asList("Download 共 3 本", "小说 共 2 本"), rows(a));
    }

    @Test
    public void selectionDeletesAndImportsAfterTheirDialogs() throws Exception {
        FileSelectActivity a = open(BOOKS);
        tap(a, "小说");
        row(a, "凡人").performLongClick();
        // Idling for a second lets the selection bar appear before its visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, a.findViewById(R.id.c_).getVisibility());
        TextView selectAll = a.findViewById(R.id.ca);
        // Two select-all clicks leave nothing selected, so delete only shows a toast and opens no
        // dialog, which the unchanged dialog count confirms.
        selectAll.performClick();
        selectAll.performClick();
        int dialogs = ShadowDialog.getShownDialogs().size();
        a.findViewById(R.id.cb).performClick();
        assertEquals("请先选择书籍", ShadowToast.getTextOfLatestToast());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        selectAll.performClick();
        a.findViewById(R.id.cb).performClick();
        // The file is still on disk until the confirm dialog is accepted.
        assertTrue(new File(root, "小说/凡人.txt").exists());
        confirm();
        TestStorage.settle();
        assertEquals("删除完成", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(root, "小说/凡人.txt").exists());
        // Select-all covered both books, so 遮天 is also gone from the all-books table.
        assertEquals(0, count(AllBookListColumns.CONTENT_URI, "book_path = ?", "小说/遮天.txt"));
        // The now empty folder shows the empty view. It is hidden at the root, which still has
        // books, and shows again on re-entry, so deleted books do not come back.
        assertEquals(View.VISIBLE, a.findViewById(R.id.c8).getVisibility());
        back(a); // leaves the selection mode
        back(a);
        assertEquals(View.GONE, a.findViewById(R.id.c8).getVisibility());
        tap(a, "小说");
        assertEquals(View.VISIBLE, a.findViewById(R.id.c8).getVisibility());
        back(a);

        tap(a, "Download");
        tap(a, "novels");
        // The long-pressed Beta becomes selected and the selection view adds 斗破. Both appear in
        // bookList afterwards, and the folder, now empty of unimported books, shows the empty
        // view.
        row(a, "Beta").performLongClick();
        row(a, "斗破").findViewById(R.id.bk).performClick();
        a.findViewById(R.id.cc).performClick();
        confirm();
        TestStorage.settle();
        assertEquals("导入完成", ShadowToast.getTextOfLatestToast());
        assertEquals(1, count(BookListColumns.CONTENT_URI, "book_path = ?", "Download/novels/斗破.txt"));
        assertEquals(1, count(BookListColumns.CONTENT_URI, "book_path = ?", "Download/novels/Beta.txt"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.c8).getVisibility());
    }

    @Test
    public void treeNestsMergesAndCountsPerLevel() throws Exception {
        twoRoots = true;
        TestStorage.book(card.getRoot(), "外卡.txt", TEXT, "UTF-8");
        FileSelectActivity a = open("根书.txt", "Download/直放.txt", "Download/novels/斗破.txt",
                "Download/novels/完本/凡人.txt", "Download/other/杂记.txt", "a/x/一.txt", "a/x/y/二.txt");
        // With two roots the top level is titled "sdcard" and lists each root under its full path.
        assertEquals("sdcard", title(a));
        String tree = tree(a);
        assertTrue(tree, tree.contains(card.getRoot().getPath() + " 共 1 本[外卡]"));
        // Counts cover all descendants. The root holds 7 books; Download holds 4 (直放, 斗破, 凡人, 杂记);
        // a holds 2, both under x.
        assertTrue(tree, tree.contains(root.getPath() + " 共 7 本[根书 a 共 2 本[x 共 2 本[一 y 共 1 本[二]]] "
                + "Download 共 4 本[other 共 1 本[杂记] novels 共 2 本[斗破 完本 共 1 本[凡人]] 直放]]"));
    }

    @Test
    public void openingAFoldersLastBookWhoseFileIsGoneShowsTheEmptyView() throws Exception {
        FileSelectActivity a = open("根书.txt", "小说/凡人.txt");
        tap(a, "小说");
        // The file is removed after the scan, so the listed row is stale when it is opened.
        assertTrue(new File(root, "小说/凡人.txt").delete());
        row(a, "凡人").findViewById(R.id.ef).performClick();
        assertEquals("凡人 已被删除或移动", ShadowToast.getTextOfLatestToast());
        // The only book is dropped when its open fails, leaving the folder empty.
        assertEquals(View.VISIBLE, a.findViewById(R.id.c8).getVisibility());
    }

    @Test
    public void booksGoneFromDiskAreDroppedOnOpenAndOnBatchImport() throws Exception {
        FileSelectActivity a = open(BOOKS);
        assertTrue(new File(root, "Alpha.txt").delete());
        row(a, "Alpha").findViewById(R.id.ef).performClick();
        // A missing file starts no activity and shows a toast naming the book.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("Alpha 已被删除或移动", ShadowToast.getTextOfLatestToast());
        tap(a, "小说");
        assertTrue(new File(root, "小说/凡人.txt").delete());
        // Batch import over a folder where one file is gone finishes normally. It shows a toast
        // for the missing book, drops both missing books from the all-books table and still
        // imports 遮天.
        row(a, "凡人").performLongClick();
        a.findViewById(R.id.ca).performClick();
        a.findViewById(R.id.cc).performClick();
        confirm();
        TestStorage.settle();
        assertEquals("导入完成", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.showedToast("凡人 已被删除或移动"));
        assertEquals(0, count(AllBookListColumns.CONTENT_URI, "book_path = ?", "小说/凡人.txt"));
        assertEquals(0, count(AllBookListColumns.CONTENT_URI, "book_path = ?", "Alpha.txt"));
        assertEquals(1, count(BookListColumns.CONTENT_URI, "book_path = ?", "小说/遮天.txt"));
    }
}
