/*
 * Drives ReadActivity under Robolectric the way the app reaches it: from an ACTION_VIEW intent,
 * from the library list or from the search screen. The books are written into a temporary storage
 * root by TestStorage, and the tests then check page text, paging by tap, swipe and volume keys,
 * chapter jumps, saved progress and intent resolution. Each test builds its book and opens the
 * reader through open(), which keeps settling until the reader's lines are filled. Most tests then
 * pass the first-read overlay with readPastHints before touching the page. Every gesture goes
 * through swipe, which idles the main looper for a second so a page turn finishes before the page
 * is read.
 */
package com.example.txtreader;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static com.example.txtreader.model.BookPageFactoryTest.page;
import static com.example.txtreader.model.BookPageFactoryTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: the reader started as the app starts it, on real books in the storage folder. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReadActivityTest {
    /**
     * A new folder for each test; book() hands its root to TestStorage.mount, so each test writes
     * its books under its own root.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes text(chapters) from BookPageFactoryTest under the mounted root in the given charset;
     * name may carry a subfolder, as in the first test.
     */
    private File book(String name, int chapters, String charset) throws Exception {
        return TestStorage.book(TestStorage.mount(storage.getRoot()), name, text(chapters), charset);
    }

    @Test
    public void opensBookFromOutsideAtItsFirstPageAndAddsItToTheLibrary() throws Exception {
        // UTF-16 bytes in a subfolder: the page check below only passes if the reader decodes them
        // as UTF-16.
        File file = book("书/u.txt", 5, "UTF-16");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TestStorage.settle();
        // The check comes after settling, so the library has finished its load and still lists no
        // book before the reader has run.
        assertEquals(0, main.get().bookList.size());
        // Stopping here lets restart().resume() later reload the list the way a return from
        // another app does.
        main.pause().stop();  // to a file manager, which opens the book

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        // Resolving the implicit intent checks that the manifest's view filter picks an activity;
        // setClassName then makes the intent explicit for Robolectric.
        view.setClassName(app, app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        ReadActivity read = open(view).get();
        String page = page(read.reader);
        // The page starts with the first chapter heading, then a paragraph indented by two
        // ideographic spaces (U+3000).
        assertTrue(page, page.startsWith("第1章 风起\n\u3000\u3000少年走在山路上，这是第1章的第0段。风从山谷"));
        assertEquals("第1章 风起", read.reader.chapterTitle.trim());
        // Progress is a percentage; the first page of a five-chapter book must lie strictly
        // between 0 and 20.
        assertTrue(read.reader.getProgress() > 0 && read.reader.getProgress() < 20);

        main.restart().resume();
        // settleUntil repeats settling for up to thirty rounds until the library holds a row.
        settleUntil(() -> main.get().bookList.size() > 0);
        assertEquals(1, main.get().bookList.size());
        // The name shown is the file name without its .txt extension: u.txt becomes "u".
        assertEquals("u", ((BookRecord) main.get().bookList.get(0)).getBookName());
    }

    @Test
    public void turnsPagesOfABookOpenedFromTheSearchScreen() throws Exception {
        // A GBK book, reached through the search screen rather than the library.
        File file = book("g.txt", 5, "GBK");
        Robolectric.buildActivity(MainActivity.class).setup();  // its scan lists the book for the search screen
        settleUntil(() -> listed(AllBookListColumns.CONTENT_URI, file));
        SearchTxtActivity search = Robolectric.buildActivity(SearchTxtActivity.class).setup().get();
        RecyclerView list = search.findViewById(R.id.e4);
        // More than one child has to be laid out; the loop below then walks the children until one
        // contains the view with id ef.
        settleUntil(() -> list.getChildCount() > 1);
        View open = null;
        for (int i = 0; open == null; i++) open = list.getChildAt(i).findViewById(R.id.ef);
        open.performClick();
        // The click's started intent is captured by the shadow, and open() builds the reader from
        // it.
        ReadActivity read = open(shadowOf(search).getNextStartedActivity()).get();
        readPastHints(read);

        // At xhdpi the 360x640dp screen is 720x1280 pixels. So x 360 is the centre column, y 200
        // is in the upper half and y 1000 is in the lower half.
        String first = page(read.reader);
        tap(read, 360, 200);  // upper half at the start: no previous page
        assertEquals(first, page(read.reader));
        tap(read, 360, 1000);  // lower half (page_way 0)
        String second = page(read.reader);
        assertNotEquals(first, second);
        tap(read, 360, 200);
        assertEquals(first, page(read.reader));
        // A stroke leftward from x 600 to 100 turns forward, and the reverse stroke turns back.
        swipe(read, 600, 100, 600);
        assertEquals(second, page(read.reader));
        swipe(read, 100, 600, 600);
        assertEquals(first, page(read.reader));
        // Volume down moves forward and volume up moves back, the same as the two tap zones.
        read.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(second, page(read.reader));
        read.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(first, page(read.reader));

        while (!read.reader.isAtEnd()) tap(read, 360, 1000);
        // The taps stop when isAtEnd is true, so this page must hold chapter five's paragraph with
        // index 39.
        String last = page(read.reader);
        assertTrue(last, last.contains("这是第5章的第39段。"));
        // At the end a forward tap must leave the page unchanged.
        tap(read, 360, 1000);
        assertEquals(last, page(read.reader));
    }

    @Test
    public void chapterListJumpsAndTheProgressBarFollows() throws Exception {
        File file = book("x.txt", 5, "UTF-8");
        // libraryWith imports the book through BookDao, and tapFirstBook returns the intent the
        // library starts for it.
        ReadActivity read = open(tapFirstBook(libraryWith(file).get())).get();
        assertEquals(5, read.chapters.size());  // the headings stored in book_chapters when the book came in
        readPastHints(read);

        tap(read, 360, 640);  // centre: the menu, whose chapter item opens the list
        read.readerSettingsPopup.titleView.performClick();
        // One second of idle time lets the list show and lay out its rows before its children are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView chapters = read.findViewById(R.id.cn);
        assertEquals(View.VISIBLE, chapters.getVisibility());
        // Child 2 is the third row, so the page must now begin with chapter 3's heading.
        chapters.getChildAt(2).performClick();
        assertTrue(page(read.reader).startsWith("第3章 风起\n"));
        // After each jump the seek bar must equal the reader's progress cut to an int, for example
        // 41.7 shows as 41.
        assertEquals((int) read.reader.getProgress(), read.readerSettingsPopup.seekBar.getProgress());
        read.readerSettingsPopup.spacingButton.performClick();  // next chapter
        assertTrue(page(read.reader).startsWith("第4章 风起\n"));
        assertEquals((int) read.reader.getProgress(), read.readerSettingsPopup.seekBar.getProgress());
        read.readerSettingsPopup.sizeButton.performClick();  // previous chapter
        assertTrue(page(read.reader).startsWith("第3章 风起\n"));
        // A bar value of 50 must put the page start at half the file's byte length. Long division
        // rounds odd lengths down.
        read.readerSettingsPopup.seekBar.setProgress(50);
        assertEquals(file.length() / 2, read.reader.getPageStart());
        read.readerSettingsPopup.dismiss();

        tap(read, 650, 640);  // a touch beside the list closes it; a short sideways stroke in the centre opens it
        assertEquals(View.GONE, chapters.getVisibility());
        swipe(read, 356, 364, 600);
        assertEquals(View.VISIBLE, chapters.getVisibility());

        File plain = book("plain.txt", 1, "UTF-8");
        // A one-chapter book, opened directly with a BookRecord from BookDao.createRecord under
        // the txt_info extra, without going through the library.
        ReadActivity noHeadings = open(new Intent(app, ReadActivity.class).putExtra("txt_info",
                BookDao.createRecord(plain.getPath(), app.getContentResolver()))).get();
        noHeadings.readerSettingsPopup.titleView.performClick();
        // For this book the title click shows the toast with string bp and leaves the view with id
        // cn gone.
        assertEquals(app.getString(R.string.bp), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, noHeadings.findViewById(R.id.cn).getVisibility());
    }

    @Test
    public void leavingKeepsThePlaceAndTheLibraryShowsIt() throws Exception {
        File file = book("g.txt", 5, "GBK");
        ActivityController<MainActivity> main = libraryWith(file);
        // The intent is taken before the library stops, so the reader's result can later be handed
        // back to it with receiveResult.
        Intent intent = tapFirstBook(main.get());
        main.pause().stop();
        ActivityController<ReadActivity> reading = open(intent);
        ReadActivity read = reading.get();
        readPastHints(read);
        // Four forward taps move the start away from zero, so the later restore cannot pass just
        // by default.
        for (int i = 0; i < 4; i++) tap(read, 360, 1000);
        long start = read.reader.getPageStart();
        String place = page(read.reader);
        String title = read.reader.chapterTitle;
        double progress = read.reader.getProgress();

        // On back the reader returns RESULT_OK with the record under txt_info. Its progress is
        // rounded to two places (12.3456 becomes 12.35), while the table keeps the full value.
        read.onBackPressed();
        ShadowActivity shadow = shadowOf(read);
        BookRecord back = (BookRecord) shadow.getResultIntent().getSerializableExtra("txt_info");
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(Math.round(progress * 100) / 100.0, back.getProgress(), 1e-9);
        reading.pause().stop().destroy();
        // After destroy, the book_list row for this path must hold the exact progress, the buffer
        // start, the chapter title and a positive last_read_time.
        Cursor row = app.getContentResolver().query(BookListColumns.CONTENT_URI, new String[]{"book_progress",
                "book_buf_begin", "current_chapter_title", "last_read_time"}, "book_path = ?", new String[]{file.getPath()}, null);
        row.moveToFirst();
        assertEquals(progress, row.getDouble(0), 1e-9);
        assertEquals(start, row.getLong(1));
        assertEquals(title, row.getString(2));
        assertTrue(row.getLong(3) > 0);
        row.close();
        // The result is delivered while the library is stopped; after it resumes, its first row
        // must carry the rounded progress.
        shadowOf(main.get()).receiveResult(intent, Activity.RESULT_OK, shadow.getResultIntent());
        main.restart().resume();
        assertEquals(back.getProgress(), ((BookRecord) main.get().bookList.get(0)).getProgress(), 0);

        reading = open(tapFirstBook(main.get()));  // opened again: where it was left
        assertEquals(start, reading.get().reader.getPageStart());
        assertEquals(place, page(reading.get().reader));
        assertEquals(title, reading.get().reader.chapterTitle);
        app.getContentResolver().delete(BookListColumns.CONTENT_URI, null, null);  // no row now: leaving inserts it
        // Pause alone must write the row again, so saving happens on pause and not only on back.
        reading.pause();
        assertTrue(listed(BookListColumns.CONTENT_URI, file));
    }

    @Test
    public void reopenedFromOutsideItKeepsItsChapterTitle() throws Exception {
        File file = book("g.txt", 5, "UTF-8");
        // setClass makes the intent explicit without resolving it; the intent is reused unchanged
        // for the second open.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).setClass(app, ReadActivity.class);
        ActivityController<ReadActivity> reading = open(view);
        readPastHints(reading.get());
        for (int i = 0; i < 4; i++) tap(reading.get(), 360, 1000);
        String title = reading.get().reader.chapterTitle;
        // A full destroy between the two opens, so the title can only come back through the stored
        // row.
        reading.pause().stop().destroy();
        reading = open(view);
        assertEquals(title, reading.get().reader.chapterTitle);
        reading.pause().stop().destroy();
        try (Cursor row = app.getContentResolver().query(BookListColumns.CONTENT_URI, new String[]{"current_chapter_title"},
                "book_path = ?", new String[]{file.getPath()}, null)) {
            row.moveToFirst();
            assertEquals(title, row.getString(0));
        }
    }

    @Test
    public void viewFiltersOfferTheReaderTxtFilesOnly() throws Exception {
        File txt = book("u.txt", 1, "UTF-8");
        Intent typed = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(txt), "text/plain");
        ResolveInfo reader = app.getPackageManager().resolveActivity(typed, 0);
        assertEquals(ReadActivity.class.getName(), reader.activityInfo.name);
        // The activity resolved from the typed intent opens the book and shows its first
        // paragraph.
        assertTrue(page(open(typed.setClassName(app, reader.activityInfo.name)).get().reader).contains("这是第1章的第0段。"));
        // Neither a file without an extension nor a content: Uri may resolve to any activity, even
        // when typed text/plain.
        for (Uri other : new Uri[]{Uri.fromFile(book("笔记", 1, "UTF-8")), Uri.parse("content://com.example.files/u.txt")}) {
            assertNull(app.getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(other, "text/plain"), 0));
        }
    }

    @Test
    public void aMessageThatArrivesAfterTheReaderIsCollectedIsDropped() {
        // Built with new and no controller; once reader is set to null, only the handler can still
        // be holding the activity.
        ReadActivity reader = new ReadActivity();
        WeakReference<ReadActivity> collected = new WeakReference<>(reader);
        ReadHandler handler = new ReadHandler(reader);
        reader = null;
        // System.gc is only a request, so it is repeated up to fifty times until the weak
        // reference clears.
        for (int i = 0; i < 50 && collected.get() != null; i++) System.gc();
        assertNull(collected.get());
        // The test passes if handleMessage for what values 1 to 3 returns without throwing after
        // the activity is gone.
        for (int what = 1; what <= 3; what++) handler.handleMessage(Message.obtain(handler, what));
    }

    /** The library screen holding the book, as after an import (FileListAdapter: BookDao). */
    private ActivityController<MainActivity> libraryWith(File file) throws Exception {
        // The record is written before the library is built, so the library's first load already
        // lists the book.
        BookDao.createRecord(file.getPath(), app.getContentResolver());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TestStorage.settle();
        return main;
    }

    /** Taps the library's first row (RecentBookHolderCallback) and returns the reader's intent. */
    private static Intent tapFirstBook(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));  // the list's layout
        RecyclerView list = main.findViewById(R.id.dc);
        View row = list.getChildAt(0);
        // A down and an up 50 ms apart, 20 pixels inside the row's top-left corner, sent to the
        // list itself.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, row.getLeft() + 20, row.getTop() + 20, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, row.getLeft() + 20, row.getTop() + 20, 0));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The library starts the reader for a result with request code 2; leavingKeepsThePlace
        // sends that result back.
        assertEquals(2, started.requestCode);
        return started.intent;
    }

    private static ActivityController<ReadActivity> open(Intent intent) throws Exception {
        // setup runs create, start and resume. Settling then continues until the reader exists and
        // its lines list has at least one entry.
        ActivityController<ReadActivity> controller = Robolectric.buildActivity(ReadActivity.class, intent).setup();
        settleUntil(() -> controller.get().reader != null && controller.get().reader.lines != null
                && !controller.get().reader.lines.isEmpty());
        return controller;
    }

    private boolean listed(Uri table, File file) {
        // Any row matching book_path counts as listed; try-with-resources closes the cursor on
        // both outcomes.
        try (Cursor row = app.getContentResolver().query(table, null, "book_path = ?", new String[]{file.getPath()}, null)) {
            return row.moveToFirst();
        }
    }

    /** TestStorage.settle, repeated while the app's threads are still at work on a busy machine. */
    private static void settleUntil(BooleanSupplier done) throws InterruptedException {
        // If done never becomes true, the loop simply ends after thirty rounds and the caller's
        // assertion reports the failure.
        for (int i = 0; i < 30 && !done.getAsBoolean(); i++) TestStorage.settle();
    }

    /** The first read shows an overlay; a tap brings two hints, whose OK buttons start reading. */
    private static void readPastHints(ReadActivity read) {
        // This tap answers the overlay. Each loop pass then confirms the latest dialog and idles
        // so the next hint can appear.
        tap(read, 360, 1000);
        for (int i = 0; i < 2; i++) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void tap(Activity activity, float x, float y) {
        // A tap is a swipe with equal ends, so no MOVE events are sent.
        swipe(activity, x, x, y);
    }

    private static void swipe(Activity activity, float fromX, float toX, float y) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // Four MOVEs at quarter steps, 10 ms apart: a stroke from 600 to 100 passes 475, 350, 225
        // and 100.
        for (int i = 1; i <= 4 && fromX != toX; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, y, 0));
        }
        // The UP at 50 ms ends the gesture at toX.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));  // the page-turn animation
    }
}
