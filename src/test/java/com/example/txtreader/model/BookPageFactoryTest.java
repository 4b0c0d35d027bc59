/*
 * The tests write text(5) into temporary files in several charsets. Each file is opened through a
 * BookPageFactory set up for 720 × 1280 pages with a 20 px left margin, and pages are compared as
 * plain strings through page(). They check charset detection, chapter finding, paging forward then
 * back, and jumps by percent.
 */
package com.example.txtreader.model;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** BookPageFactory's rules, on books laid out as ReadActivity.applySettings sets it up. */
@RunWith(RobolectricTestRunner.class)
public class BookPageFactoryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Chapters 第N章 (no heading when there is one) of 40 paragraphs, each third one wrapping. The
     * paragraphs start with plain words: TestStorage.chapters' "这是第N章…" reads as a heading. */
    public static String text(int chapters) {
        StringBuilder text = new StringBuilder();
        for (int c = 1; c <= chapters; c++) {
            // A single-chapter book gets no heading at all.
            if (chapters > 1) text.append("第").append(c).append("章 风起\n");
            for (int p = 0; p < 40; p++) {
                text.append("\u3000\u3000少年走在山路上，这是第").append(c).append("章的第").append(p).append("段。")
                        .append(p % 3 == 0 ? "风从山谷里吹来，带着松树的清香，他抬头看了看天色，加快了脚步。\n" : "\n");
            }
        }
        return text.toString();
    }

    /** The page's text as drawn, without the spacing; a line break ends each paragraph. */
    public static String page(BookPageFactory reader) {
        StringBuilder text = new StringBuilder();
        for (Object line : reader.lines) {
            // Null lines and "%%%%%%" markers are skipped. No-break spaces and U+FEFF are removed,
            // so only the book's own text remains.
            if (line != null && !"%%%%%%".equals(line)) text.append(((String) line).replace("\u00a0", "").replace("\uFEFF", ""));
        }
        return text.toString();
    }

    private File write(String name, String charset) throws Exception {
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Java's UTF-16LE encoder writes no byte-order mark, so FF FE is written by hand.
            // "UTF-16" writes big-endian text with a mark of its own.
            if (charset.equals("UTF-16LE")) out.write(new byte[]{(byte) 0xFF, (byte) 0xFE});
            out.write(text(5).getBytes(charset));
        }
        return file;
    }

    private static BookPageFactory open(File file) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Page size and bitmap size both match the 720 × 1280 screen.
        BookPageFactory reader = new BookPageFactory(activity, 720, 1280);
        reader.setMarginLeft(20);
        reader.openFileAtProgress(file.getPath(), 0, Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_4444), new ImageView(activity));
        reader.refreshPage();
        return reader;
    }

    @Test
    public void detectsUtf8GbkAndUtf16WithBomAndShowsTheirText() throws Exception {
        // Each pair is the charset written and the name detectCharset must report; GBK text is
        // reported as GB18030, and marked UTF-16 as UTF-16BE.
        String[][] cases = {{"UTF-8", "UTF-8"}, {"GBK", "GB18030"}, {"UTF-16", "UTF-16BE"}, {"UTF-16LE", "UTF-16LE"}};
        for (String[] c : cases) {
            File file = write(c[0] + ".txt", c[0]);
            assertEquals(c[1], BookPageFactory.detectCharset(file));
            assertTrue(c[0], page(open(file)).startsWith("第1章 风起\n\u3000\u3000少年走在山路上，这是第1章的第0段。风从山谷"));
        }
    }

    @Test
    public void aContentsListIsNoChapterAHeadingOverTextIs() throws Exception {
        // A contents list naming three chapters, then a blank line, placed before five real
        // chapters.
        String contents = "目录\n第1章 风起\n第2章 风起\n第3章 风起\n\n";
        File file = folder.newFile("book.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write((contents + text(5)).getBytes("GBK"));
        }
        String[] chapters = new BookPageFactory().openFile(file.getPath()).getChapterList().split("~~~~~~");
        // Five chapters, not eight: the headings in the contents list are not counted. Chapter 1
        // starts at the GBK byte length of the contents block.
        assertEquals(5, chapters.length);
        assertEquals("第1章 风起%%%%%%" + contents.getBytes("GBK").length, chapters[0]);
    }

    @Test
    public void nextThenPreviousShowsTheSamePageUpToTheEnd() throws Exception {
        for (String charset : new String[]{"UTF-8", "GBK", "UTF-16"}) {
            File file = write(charset + ".txt", charset);
            BookPageFactory reader = open(file);
            String first = page(reader);
            // Going back from the first page stays at offset 0 with the same text.
            reader.prevPage();
            assertEquals(0, reader.getPageStart());
            assertEquals(first, page(reader));
            int pages = 1;
            while (!reader.isAtEnd()) {
                long start = reader.getPageStart();
                List before = new ArrayList(reader.lines);
                String title = reader.chapterTitle;
                double end = reader.getProgress();
                reader.nextPage();
                // Progress read before nextPage equals the next page's start as a percent of the
                // file length.
                assertEquals(end, reader.getPageStart() * 100.0 / file.length(), 1e-9);
                reader.prevPage();
                assertEquals(charset, start, reader.getPageStart());
                // Going back must restore exactly the previous start, lines and chapter title.
                assertEquals(charset, before, reader.lines);
                assertEquals(charset, title, reader.chapterTitle);
                reader.nextPage();
                pages++;
            }
            assertTrue(pages > 10);
            String last = page(reader);
            // nextPage at the end leaves the last page as it is.
            reader.nextPage();
            assertEquals(last, page(reader));
        }
    }

    @Test
    public void jumpsTo0And100PercentAndKeepsUtf16OnWholeCharacters() throws Exception {
        BookPageFactory reader = open(write("u.txt", "UTF-16"));
        String first = page(reader);
        while (!page(reader).startsWith("第2章")) reader.nextPage();  // after a short page, as reading leaves it
        reader.jumpToProgress(100);  // a full last page
        assertTrue(reader.isAtEnd());
        assertTrue(page(reader), page(reader).contains("这是第5章的第33段。"));
        assertTrue(page(reader).endsWith("这是第5章的第39段。风从山谷里吹来，带着松树的清香，他抬头看了看天色，加快了脚步。\n"));
        reader.jumpToProgress(0);
        assertEquals(first, page(reader));
        for (int percent = 30; percent < 34; percent++) {  // 30 and 32 fall on a character's second byte
            reader.jumpToProgress(percent);
            // With the two-byte mark and two-byte units, an even start means the page begins on a
            // whole character, and no U+FFFD replacement appears.
            assertEquals(0, reader.getPageStart() % 2);
            assertTrue(page(reader), page(reader).contains("少年走在山路上，这是第2章的第"));
            assertFalse(page(reader).contains("\uFFFD"));
        }
    }
}
