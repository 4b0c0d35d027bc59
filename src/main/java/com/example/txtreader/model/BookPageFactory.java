/*
 * Pages a memory-mapped plain-text book: byte offsets become screens of wrapped rows, painted with
 * a header, a footer and optional overlays onto a canvas. openFileAtProgress or openFileAtPosition
 * maps the file, detects its charset and sets pageStart and pageEnd, the byte offsets that every
 * navigation method reads and moves. buildLines wraps byte lines read forward from pageEnd into
 * the lines list; movePageUp walks back with readLineBefore, re-wrapping earlier paragraphs to
 * count rows. drawPage lays out only when lines is empty, so callers clear it to force a new
 * layout. Chapter headings come from chapterPatterns via isChapterStart; copy mode keeps its
 * selection in copyState.
 */
package com.example.txtreader.model;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.example.txtreader.ReadActivity;
import com.example.txtreader.util.PinyinUtil;
import com.example.txtreader.util.ScreenUtils;

import org.mozilla.universalchardet.UniversalDetector;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds all paging, layout and selection state for one open book in mutable fields that its
 * methods share.
 */
public class BookPageFactory {

    /**
     * Two ideographic spaces (U+3000) put before a paragraph's first row; movePageUp strips them
     * again before counting bytes, because they are not in the file.
     */
    private static final String INDENT = new String(new char[]{'\u3000', '\u3000'});

    /**
     * When true, drawPage paints translucent tap zones labelled previous page, next page and menu,
     * shaped according to pageWay.
     */
    public boolean guideVisible;
    /**
     * Heading of the current chapter, drawn at the right of the header; buildLines sets it when a
     * page begins with a heading, and jumpToProgress clears it because an arbitrary offset has no
     * known chapter.
     */
    public String chapterTitle;
    private Context context;
    /**
     * Number of blank "%%%%%%" rows appended after each finished paragraph; movePageUp adds the
     * same count per paragraph, so backward and forward row counts agree.
     */
    public int paragraphSpacing = 1;
    /**
     * A trimmed line is a heading candidate when any pattern matches it in full, since matches()
     * is used rather than find(); isChapterStart then also checks the lines that follow it.
     * Callers only test lines shorter than 30 characters.
     */
    private final Pattern[] chapterPatterns = new Pattern[]{
            Pattern.compile("[^'’”“‘\"，。,.?]*第[\\u0391-\\uFFE50-9一二三四五六七八九十\\s]{1,5}[章|卷]{0,1}.*"),
            Pattern.compile(".*(Chapter|No)[\\u0391-\\uFFE50-9\\.]{4}.*"),
            Pattern.compile(".*(☆|楔子|参考书目|\\(\\d+\\)).*"),
            Pattern.compile("[^'’”“‘\"，。,.?？Mm月：:星期]{0,8}[0-9]{1,4}[^:：。!！…\\u4E00-\\u9FA50-9A-Za-z]*"),
            Pattern.compile("[[^'’”“‘\"，。,.?:：？\\u0391-\\uFFE5]|(章|卷)]{1,8}[一二三四五六七八九十]{1,4}[、.:：\\s]+.*"),
            Pattern.compile(".*番外[^\\u4E00-\\u9FA5]*"),
            Pattern.compile(".*Part[\\u0391-\\uFFE50-9].*"),
            Pattern.compile("[\\\\s]*(上册|尾声|下册|序言|前言|后记|尾声|正文).*")
    };
    private int textColor = Color.parseColor("#E6E6E6");
    private int backgroundColor = Color.parseColor("#0D5661");
    /**
     * Painted behind the text when non-null; otherwise drawPage fills the canvas with
     * backgroundColor.
     */
    private Bitmap backgroundBitmap;
    /**
     * Body text size in pixels. Besides the font it sets the row pitch textSize + lineGap, the
     * radius of the selection handles, and the sizes of the copy-mode buttons and the battery
     * icon.
     */
    private int textSize = 40;
    /**
     * Count of no-break spaces that spaceBetweenChars puts between characters; 0 leaves text as
     * read. These spaces are not in the file, so layout removes them before turning leftover text
     * back into byte counts.
     */
    private int charSpacing = 1;
    private ImageView pageImageView;
    /**
     * Height available below the status bar: view height minus padding and status bar height.
     */
    private int contentHeight;
    private int lineGap = 20;
    /**
     * Applies to both sides: textWidth is viewWidth minus twice this value, and the right-aligned
     * header, battery and selection band are placed against viewWidth - marginLeft.
     */
    private int marginLeft;
    /**
     * Row budget of the page being laid out or walked back over; usually linesPerPage, but lowered
     * to the rows already built when a page ends early at a heading.
     */
    private int pageLineLimit;
    /**
     * Row count that buildLines(2) walks back over; buildLines records it when a page ends at a
     * heading or holds no heading, and treats 0 as a full page.
     */
    private int prevPageLines;
    /**
     * Rows per full page, contentHeight / (textSize + lineGap) - 1. Example: contentHeight 1800,
     * textSize 40 and lineGap 20 give 1800 / 60 - 1 = 29.
     */
    private int linesPerPage;
    /**
     * True when the page most recently laid out began with a heading and its separator row;
     * movePageUp, prevChapter and nextChapter branch on it, and startCopyMode refuses to start a
     * selection on the heading row.
     */
    private boolean titleAdded = false;
    /**
     * chapterTitle as it was before buildLines last replaced it; a backward turn that walks back
     * over a page puts it back.
     */
    private String lastChapterTitle;
    /**
     * The last forward turn: the page it left (start and titles) and the start of the page it
     * showed. prevPage goes back over it exactly.
     */
    private long turnStart, turnEnd = -1;
    /**
     * Titles saved by nextPage and restored by prevPage, so going back over a forward turn also
     * restores the header.
     */
    private String turnTitle, turnLastTitle;

    /**
     * Read-only mapping of the whole file, fileLength bytes long; each offset is cast to int for
     * get.
     */
    private MappedByteBuffer mappedBuffer;
    private int viewWidth, viewHeight;
    /**
     * Byte offset where the current page begins; getPageStart exposes it.
     */
    private long pageStart;
    /**
     * Byte offset just past the last byte laid out; the next forward page starts here, and
     * getProgress is computed from it.
     */
    private long pageEnd;
    /**
     * Shown as a number inside the battery outline in the footer.
     */
    private int batteryLevel;
    /**
     * Single paint for body text, header, footer and buttons; drawPage changes its size, style and
     * color for each part and sets them back to textSize, FILL and textColor before it returns.
     */
    private TextPaint textPaint;

    // 当前页的文本行：null 表示章节名下的分隔线，"%%%%%%" 表示段落间的空行
    public List lines;
    /**
     * prevChapter and nextChapter only test whether this is non-null and non-empty.
     */
    public List chapters;

    /**
     * Width passed to breakText when wrapping rows; only setMarginLeft sets it, so layout needs
     * that call first.
     */
    private int textWidth;
    /**
     * Wraps the bitmap handed to initReader; drawPage paints every page onto it. It stays null
     * when no bitmap was given.
     */
    private Canvas canvas;
    private long fileLength;
    /**
     * Name returned by detectCharset. readLineBytes and readLineBefore treat exactly "UTF-16LE"
     * and "UTF-16BE" as two-byte units and scan any other charset byte by byte for 0x0A.
     */
    private String charset;
    /**
     * File name without its last four characters, drawn at the left of the header.
     */
    private String bookName;

    /**
     * Height of the top band that holds the book name and chapter title; body row n has its
     * baseline n row pitches below it.
     */
    private int statusBarHeight;
    /**
     * Gap in pixels kept at the bottom; it is taken off contentHeight and off the footer baseline.
     */
    private final int padding = 5;
    public boolean copyMode =false;

    /**
     * Translucent fill for the selection band and the two round handles.
     */
    private Paint selectionPaint;
    /**
     * Touch areas around the selection handles, rebuilt on each copy-mode draw; each is four text
     * sizes wide.
     */
    public RectF startHandleRect, endHandleRect;
    /**
     * Which handle moveCopyHandle moves: 0 the start, 1 the end, -1 neither. Releasing a drag sets
     * it back to -1.
     */
    public int dragHandle =-1;
    /**
     * Button areas created by drawPage while copyTouched is set; pinyinButtonRect is refreshed
     * only when the pinyin button is drawn.
     */
    public RectF copyButtonRect,readAloudButtonRect,pinyinButtonRect;
    /**
     * Layout of the guide overlay: 0 splits the screen into top and bottom halves, 1 into left and
     * right halves.
     */
    public int pageWay;
    /**
     * Selection stored under copy_mode_start_line/column and copy_mode_end_line/column. Lines are
     * 1-based, and columns index the stored row strings with their no-break spaces included; the
     * *_temp keys hold a snapshot while a handle is dragged.
     */
    private HashMap copyState;

    /**
     * True when the copy, read-aloud and pinyin buttons should be drawn; cleared while a handle
     * moves and set again when it is released.
     */
    private boolean copyTouched = false;
    /**
     * Text under the selection, rebuilt from scratch on every copy-mode draw; it keeps the
     * no-break spaces that the rows contain.
     */
    public StringBuffer copiedText;
    /**
     * Gray six-pixel stroke used by drawBorder.
     */
    private Paint borderPaint;

    /**
     * 探测文件的字符编码，探测不到时使用 GB2312
     */
    public static String detectCharset(File sourceFile) {
        // Returns null when the file is missing or reading fails; otherwise the result is never
        // null, because an undetected charset becomes GB2312. Data is fed to the detector in
        // 4096-byte blocks, and feeding stops as soon as it reports done, so the whole file is
        // read only while it stays undecided.
        if (!sourceFile.exists()) {
            System.err.println("getFileIncode: file not exists!");
            return null;
        }
        byte[] buf = new byte[4096];
        try {
            FileInputStream fis = new FileInputStream(sourceFile);
            UniversalDetector detector = new UniversalDetector(null);
            int len;
            // 逐块送入探测器，直到探测完成或文件读完
            while ((len = fis.read(buf)) > 0 && !detector.isDone()) {
                detector.handleData(buf, 0, len);
            }
            // dataEnd makes the detector settle on a result from the data seen so far, which
            // matters when reading stopped before the end of the file.
            detector.dataEnd();
            String charset = detector.getDetectedCharset();
            // 这里如果是 null 的话，就设为 "GB2312"
            if (charset != null) {
                System.out.println("Detected encoding = " + charset);
            } else {
                charset = "GB2312";
                System.out.println("No encoding detected.");
            }
            detector.reset();
            fis.close();
            return charset;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Exact names compared with equals in readLineBytes and readLineBefore; any other name falls
     * into the single-byte newline scan.
     */
    private static final String CHARSET_UTF_16LE = "UTF-16LE";
    private static final String CHARSET_UTF_16BE = "UTF-16BE";

    /**
     * Leaves the paint, the sizes and the view fields unset; only the field initializers run.
     */
    public BookPageFactory() {
    }

    /**
     * Derives layout from the view size: contentHeight is the height below the status bar minus
     * padding, and linesPerPage fits rows of pitch textSize + lineGap into it. marginLeft and
     * textWidth stay 0 until setMarginLeft is called, and no book is open until one of the open
     * methods runs.
     */
    public BookPageFactory(Activity activity, int w, int h) {
        this.viewWidth = w;
        this.viewHeight = h;
        this.statusBarHeight = ScreenUtils.getStatusBarHeight(activity);
        this.contentHeight = viewHeight - padding - statusBarHeight;
        textPaint = new TextPaint();
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        // Example: height 1920, status bar 115 and padding 5 give a contentHeight of 1800, and
        // with textSize 40 and lineGap 20 that is 1800 / 60 - 1 = 29 rows.
        this.linesPerPage = this.contentHeight / (textSize + lineGap) - 1;
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.GRAY);
        borderPaint.setStrokeWidth(6);
        guideVisible = false;
        selectionPaint = new Paint();
        selectionPaint.setAntiAlias(true);

        selectionPaint.setStyle(Paint.Style.FILL);
        selectionPaint.setStrokeWidth(textSize / 4);

        selectionPaint.setColor(Color.parseColor("#3000baff"));
        context = activity;
    }

    /**
     * Shared setup of openFileAtProgress and openFileAtPosition, which must set fileLength first
     * because the mapping is that many bytes long. It also detects the charset, puts both page
     * offsets at begin and creates an empty lines list, so the first drawPage lays out from begin.
     * The canvas and the view are taken only when a bitmap is given.
     */
    private void initReader(Bitmap backgroundBitmap, ImageView pageImageView, File book,
                            long begin) throws IOException {
        this.bookName = book.getName();
        // Drops the last four characters, so "story.txt" becomes "story".
        this.bookName = this.bookName.substring(0, this.bookName.length() - 4);

        // The mapping stays valid once the file is closed.
        try (RandomAccessFile file = new RandomAccessFile(book, "r")) {
            this.mappedBuffer = file.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, fileLength);
        }

        this.charset = detectCharset(book);
        // A UTF-16 offset must be even to land on a code unit; 1001 is rounded down to 1000.
        if (charset.startsWith("UTF-16")) begin -= begin % 2;
        this.pageStart = begin;
        this.pageEnd = begin;
        this.lines = new ArrayList();
        if(backgroundBitmap != null) {
            this.canvas = new Canvas(backgroundBitmap);
            this.pageImageView = pageImageView;
        }
    }

    /**
     * Decides whether the trimmed line, which ends just before curPos, is a heading. A pattern
     * match alone is not enough: blank lines after it are skipped, and a next text line shorter
     * than 30 characters must not itself match and must be followed within three lines by a
     * non-empty line. A next line of 30 or more characters confirms the heading at once.
     */
    private boolean isChapterStart(String line, long curPos) {
        boolean isChapter = false;
        for (Pattern pattern : chapterPatterns) {
            Matcher matcher = pattern.matcher(line);
            if (matcher.matches()) {
                isChapter = true;
                break;
            }
        }

        if (isChapter) {
            line = "";
            byte[] buf;

            // 跳过空白行
            while (TextUtils.equals("", line.trim())) {
                // A candidate followed by nothing but blank lines up to the end of the file is
                // rejected.
                if (curPos >= this.fileLength) {
                    return false;
                }
                buf = readLineBytes(curPos);
                if (buf == null) {
                    return false;
                }
                try {
                    line = new String(buf, charset).trim();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                curPos += buf.length;
            }

            // When the next text line is itself a short pattern match, the candidate is rejected,
            // so of two heading-like lines in a row the first is not treated as a heading.
            if (line.length() < 30) {
                for (Pattern pattern : chapterPatterns) {
                    Matcher matcher = pattern.matcher(line);
                    if (matcher.matches()) {
                        return false;
                    }
                }

                // Up to three lines after that one are read; the first non-empty one confirms the
                // heading. Three empty lines, or the end of the file where each read returns no
                // bytes, reject it.
                for (int i = 0; i < 3; i++) {
                    buf = readLineBytes(curPos);
                    if (buf == null) {
                        return false;
                    }
                    line = "";
                    try {
                        line = new String(buf, charset).trim();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    if (!TextUtils.equals(line, "\n\r")
                            && !TextUtils.equals(line, "\n")
                            && !TextUtils.equals(line, "")) {
                        return true;
                    }
                    curPos += buf.length;
                }
                return false;
            }
        }
        return isChapter;
    }

    /**
     * Puts charSpacing no-break spaces (U+00A0) between neighbouring characters but none after the
     * last, so "abc" with charSpacing 1 becomes a, b and c with one U+00A0 between each pair. With
     * charSpacing 0 the input is returned unchanged, null included; otherwise null becomes an
     * empty string.
     */
    private String spaceBetweenChars(String line) {
        if (charSpacing == 0) {
            return line;
        }
        if (line == null) {
            line = "";
        }
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            str.append(line.charAt(i));
            // 最后一个字符后面不加空格
            if (i + 1 < line.length()) {
                for (int j = 0; j < charSpacing; j++) {
                    str.append("\u00A0");
                }
            }
        }
        return str.toString();
    }

    /**
     * 从指定位置向后读取一行
     */
    private byte[] readLineBytes(long curPos) {
        // Returns the bytes from curPos through its line's newline, so callers add the length to
        // reach the next line start. At or past the end of the file the result is empty; only a
        // negative curPos gives null.
        if (curPos < 0) {
            return null;
        }
        long end;
        // UTF-16 reads whole two-byte units and stops after the unit 0A 00 in little endian or 00
        // 0A in big endian; for example, little-endian 41 00 0A 00 yields all four bytes. A final
        // odd byte is never included.
        if (charset.equals(CHARSET_UTF_16LE)) {
            end = curPos;
            while (end < fileLength - 1) {
                byte b0 = mappedBuffer.get((int) end++);
                byte b1 = mappedBuffer.get((int) end++);
                if (b0 == 0x0a && b1 == 0x00) {
                    break;
                }
            }
        } else if (charset.equals(CHARSET_UTF_16BE)) {
            end = curPos;
            while (end < fileLength - 1) {
                byte b0 = mappedBuffer.get((int) end++);
                byte b1 = mappedBuffer.get((int) end++);
                if (b0 == 0x00 && b1 == 0x0a) {
                    break;
                }
            }
        } else {
            // Byte-wise scan for 0x0A, which is the newline byte in ASCII-compatible charsets such
            // as UTF-8. A line with no newline is cut after 4001 bytes, and the rest comes back on
            // the next call.
            end = curPos;
            while (end < fileLength) {
                byte b = mappedBuffer.get((int) end++);
                if (end - curPos > 4000) break;
                if (b == 0x0a) {
                    break;
                }
            }
        }
        int length = (int) (end - curPos);
        byte[] buff = new byte[length];
        for (int i = 0; i < length; i++) {
            buff[i] = mappedBuffer.get((int) (curPos + i));
        }
        return buff;
    }

    /**
     * Paints one screen. Action 1 lays out forward from pageEnd and action 2 walks back one page
     * first, but either happens only when lines is empty. Layers go background, header, body rows,
     * footer, guide overlay, then selection, so overlays cover the text. The canvas must exist,
     * that is, a bitmap was given to initReader. Callers that show the result invalidate
     * pageImageView themselves.
     */
    private void drawPage(int action) {

        if (lines.size() == 0) {
            lines = this.buildLines(action);
        }

        // With a background bitmap the canvas is first cleared to transparent, so nothing of the
        // previous page shows through transparent parts of the bitmap.
        if (backgroundBitmap != null) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            canvas.drawBitmap(backgroundBitmap, 0, 0, null);
        } else {
            canvas.drawColor(backgroundColor);
        }
        //绘制头部书名
        boolean hasSeparator = false;//可以被selected的行，都是不为null的行
        // Header text is half the body size, capped at 80% of the status bar. Example: textSize 40
        // with a 40-pixel bar gives min(20, 32) = 20, while a 20-pixel bar caps it at 16.
        float headerTextSize = textSize / 2F;
        if (headerTextSize > statusBarHeight * 0.8F) {
            headerTextSize = statusBarHeight * 0.8F;
        }
        textPaint.setTextSize(headerTextSize);
        // Font metrics top is negative and bottom is positive, so (statusBarHeight - bottom - top)
        // / 2 places the baseline where the glyph box is centered vertically in the bar.
        int statusBarBaseLine = (int) ((statusBarHeight - textPaint.getFontMetrics().bottom - textPaint.getFontMetrics().top) / 2F);
        canvas.drawText(bookName, marginLeft, statusBarBaseLine, textPaint);
        //绘制章节名
        if (chapterTitle != null) {
            // The chapter title is right-aligned and drawn only if its left edge stays right of
            // the book name plus one margin; otherwise it is left out.
            if (((viewWidth - marginLeft) - textPaint.measureText(chapterTitle)) > (textPaint.measureText(bookName) + marginLeft)) {
                canvas.drawText(chapterTitle, (viewWidth - marginLeft) - textPaint.measureText(chapterTitle), statusBarBaseLine, textPaint);
            }
        }
        //恢复textPaint设置
        textPaint.setTextSize(textSize);
        //绘制阅读页面文本
        if (lines.size() > 0) {
            // y grows by one pitch before each row, so row i (counted from 0) has its baseline at
            // statusBarHeight + (i + 1) * (textSize + lineGap). With a bar of 60, size 40 and gap
            // 20, row 0 sits at 120 and row 2 at 240; spacer rows still take up their pitch.
            int y = statusBarHeight;

            for (int i = 0; i < lines.size(); i++) {
                String line = (String) lines.get(i);
                y += textSize + lineGap;

                if (line == null) {
                    //绘制章节名下的分隔线
                   canvas.drawLine(marginLeft,  y - (textSize / 2),marginLeft + textWidth,y - (textSize / 2), textPaint);
                   // hasSeparator tells the selection clamp below that rows 1 and 2 are the
                   // heading and its separator.
                   hasSeparator = true;

                } else {
                    if ((TextUtils.equals(line, "%%%%%%"))) {
                        continue;
                    }
                    // A first row followed by a separator is the heading and is drawn bold; the
                    // flag is turned off right after, so later rows stay normal.
                    if (i == 0 && (i != lines.size() - 1) && lines.get(i + 1) == null) {
                        textPaint.setFakeBoldText(true);
                    }

                    //绘制每一行的文本
                    canvas.drawText(line, marginLeft, y, textPaint);
                    if (textPaint.isFakeBoldText()) {
                        textPaint.setFakeBoldText(false);
                    }
                }
            }
        }
        //绘制底部状态栏数据：时间电池和进度百分比
        BigDecimal bigDecimal = new BigDecimal(getProgress());
        // Footer progress comes from pageEnd, rounded to two places: a pageEnd of 1 in a 3-byte
        // file shows 33.33 %.
        bigDecimal = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_DOWN);
        //绘制进度百分比
        textPaint.setTextSize(textSize / 1.5F);
        // The footer baseline viewHeight - padding - lineGap is shared by progress, time and
        // battery.
        canvas.drawText(bigDecimal.toString() + " %", marginLeft, viewHeight - padding - lineGap, textPaint);

        //绘制时间
        float batteryRight = (viewWidth - marginLeft) - textSize;
        // The battery outline is one textSize wide, ends at the right margin, and is textSize / 2
        // tall resting on the footer baseline; the time is drawn to its left with a gap of
        // lineGap.
        float batteryDrawnRight = batteryRight + textSize;
        float batteryBottomPos = viewHeight - padding - lineGap;
        float batteryTopPos = batteryBottomPos - textSize / 2;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        String time = simpleDateFormat.format(System.currentTimeMillis());
        float timeEndPos = (batteryRight - textPaint.measureText(time)) - lineGap;
        canvas.drawText(time, timeEndPos, viewHeight - padding - lineGap, textPaint);
        //绘制电池电量
        textPaint.setTextSize(textSize / 2f);
        // The level is drawn at half text size, centered horizontally inside the outline.
        canvas.drawText("" + batteryLevel, (textSize - textPaint.measureText("" + batteryLevel)) / 2f + batteryRight, batteryBottomPos - (batteryBottomPos - batteryTopPos) / 5.5f, textPaint);


        //绘制动态电池
        textPaint.setStyle(Paint.Style.STROKE);
        // The outline and a small terminal textSize / 8 wide and textSize / 4 tall, centered on
        // its right edge, are stroked; then the paint goes back to FILL and body size.
        canvas.drawRect(batteryRight, batteryTopPos, batteryDrawnRight, batteryBottomPos, textPaint);
        canvas.drawRect(batteryDrawnRight, batteryTopPos + (batteryBottomPos - batteryTopPos) / 2 - textSize / 8,
                batteryDrawnRight + textSize / 8, batteryTopPos + (batteryBottomPos - batteryTopPos) / 2 + textSize / 8, textPaint);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(textSize);

        //绘制translucentMask
        if (guideVisible) {
            // Tap guide: a translucent path covers the next-page zone and leaves a notch for the
            // central menu block, which is painted in a second translucent color; all sizes come
            // from ReadActivity.gestureMargin.
            Paint translucentMask = new Paint();
            translucentMask.setStyle(Paint.Style.FILL);
            Path topPath = new Path();
            //定义文本画笔
            Paint translucentTxt = new Paint();
            translucentTxt.setAntiAlias(true);
            translucentTxt.setTextSize(ReadActivity.gestureMargin / 3);
            translucentTxt.setColor(Color.BLACK);
            translucentTxt.setFakeBoldText(true);
            float labelWidth = translucentTxt.measureText("上一页");
            float prevLabelY = 0;
            float nextLabelX = 0;
            float prevLabelX = 0;
            float nextLabelY = 0;
            // pageWay 0: the next-page zone is the lower half, and the previous-page and next-page
            // labels sit centered in the upper and lower halves.
            if (pageWay == 0) {
                topPath.moveTo(0, viewHeight / 2);
                topPath.lineTo(0, viewHeight);
                topPath.lineTo(viewWidth, viewHeight);
                topPath.lineTo(viewWidth, viewHeight / 2);
                topPath.lineTo(viewWidth / 2 + ReadActivity.gestureMargin, viewHeight / 2);
                topPath.lineTo(viewWidth / 2 + ReadActivity.gestureMargin, viewHeight / 2 + ReadActivity.gestureMargin * 2);
                topPath.lineTo(viewWidth / 2 - ReadActivity.gestureMargin, viewHeight / 2 + ReadActivity.gestureMargin * 2);
                topPath.lineTo(viewWidth / 2 - ReadActivity.gestureMargin, viewHeight / 2);
                nextLabelX = prevLabelX = (viewWidth / 2 - labelWidth / 2);
                prevLabelY = ((viewHeight / 2 - ReadActivity.gestureMargin * 2) / 2) + (translucentTxt.getTextSize() / 2);
                nextLabelY = viewHeight - ((viewHeight / 2 - ReadActivity.gestureMargin * 2) / 2) + (translucentTxt.getTextSize() / 2);
            } else if (pageWay == 1) {
                // pageWay 1: the next-page zone is the right half; both labels end up at mid
                // height, because prevLabelY is then overwritten with nextLabelY.
                topPath.moveTo(viewWidth / 2, 0);
                topPath.lineTo(viewWidth, 0);
                topPath.lineTo(viewWidth, viewHeight);
                topPath.lineTo(viewWidth / 2, viewHeight);
                topPath.lineTo(viewWidth / 2, viewHeight / 2 + ReadActivity.gestureMargin * 2);
                topPath.lineTo(viewWidth / 2 + ReadActivity.gestureMargin, viewHeight / 2 + ReadActivity.gestureMargin * 2);
                topPath.lineTo(viewWidth / 2 + ReadActivity.gestureMargin, viewHeight / 2 - ReadActivity.gestureMargin * 2);
                topPath.lineTo(viewWidth / 2, viewHeight / 2 - ReadActivity.gestureMargin * 2);
                prevLabelX = ((viewWidth / 2 - ReadActivity.gestureMargin) / 2) - (labelWidth / 2);
                nextLabelX = viewWidth / 2 + ReadActivity.gestureMargin + ((viewWidth / 2 - ReadActivity.gestureMargin) / 2) - (labelWidth / 2);
                prevLabelY = ((viewHeight / 2 - ReadActivity.gestureMargin * 2) / 2) + (translucentTxt.getTextSize() / 2);
                nextLabelY = (viewHeight / 2) + (translucentTxt.getTextSize() / 2);
                prevLabelY = nextLabelY;
            }
            translucentMask.setColor(Color.parseColor("#50B5C5B1"));
            topPath.close();
            canvas.drawPath(topPath, translucentMask);
            translucentMask.setColor(Color.parseColor("#50ffffff"));
            // The menu block is 2 * gestureMargin wide and 4 * gestureMargin tall, centered on the
            // screen.
            Path innerBlock = new Path();
            innerBlock.moveTo(viewWidth / 2 - ReadActivity.gestureMargin, viewHeight / 2 - ReadActivity.gestureMargin * 2);
            innerBlock.lineTo(viewWidth / 2 - ReadActivity.gestureMargin, viewHeight / 2 + ReadActivity.gestureMargin * 2);
            innerBlock.lineTo(viewWidth / 2 + ReadActivity.gestureMargin, viewHeight / 2 + ReadActivity.gestureMargin * 2);
            innerBlock.lineTo(viewWidth / 2 + ReadActivity.gestureMargin, viewHeight / 2 - ReadActivity.gestureMargin * 2);
            innerBlock.close();
            canvas.drawPath(innerBlock, translucentMask);
            canvas.drawText("上一页", prevLabelX, prevLabelY, translucentTxt);
            //绘制下一页文字
            canvas.drawText("下一页", nextLabelX, nextLabelY, translucentTxt);
            canvas.drawText("菜单", viewWidth / 2 - labelWidth / 3, viewHeight / 2 + translucentTxt.getTextSize() / 2, translucentTxt);

        }
        // Selection: clamps the stored positions to this page, paints the band and the handles,
        // and collects the selected text into copiedText along the way.
        if (copyMode) {
            if (copiedText == null) {
                copiedText = new StringBuffer();
            } else {
                copiedText.setLength(0);
            }
            Path fillPath = new Path();
            // Stored lines are 1-based and are clamped to the page's lines here. When a heading is
            // present the selection cannot start before line 3, because line 1 is the title and
            // line 2 its separator.
            int startLine = (int) copyState.get("copy_mode_start_line");
            if (startLine > lines.size()) {
                startLine = lines.size();
            } else if (startLine < 3) {
                if (hasSeparator){
                    startLine = 3;
                } else if (startLine < 1) {
                    startLine = 1;
                }
            }

            // The start column is clamped to 0 through the row length and the end column to 1
            // through the row length; substring uses them as character indexes into the stored
            // row, no-break spaces included.
            int startColumn = (int) copyState.get("copy_mode_start_column");
            if (startColumn < 0) {
                startColumn = 0;
            } else if (startColumn > ((String) lines.get(startLine - 1)).length()){
                startColumn = ((String) lines.get(startLine - 1)).length();
            }

            int endLine = (int) copyState.get("copy_mode_end_line");
            if (endLine > lines.size()) {
                endLine = lines.size();
            } else if (endLine < 1){
                endLine = 1;
            }

            int endColumn = (int) copyState.get("copy_mode_end_column");
            if (endColumn < 1) {
                endColumn = 1;
            } else if (endColumn > ((String) lines.get(endLine - 1)).length()) {
                endColumn = ((String) lines.get(endLine - 1)).length();
            }

            float startHandleCenterX, startHandleCenterY, startBandBottomY, startHandleBottomY;
            startHandleCenterX = marginLeft + textPaint.measureText(((String) lines.get(startLine - 1)).substring(0, startColumn));
            startHandleCenterY = statusBarHeight + (startLine - 1) * (textSize + lineGap) + lineGap;
            startHandleBottomY = startHandleCenterY + textSize;
            startBandBottomY = startHandleBottomY + lineGap;
            // The start handle is a circle of radius textSize sitting above the band; its touch
            // rectangle spans two text sizes to either side and reaches from the band top up four
            // text sizes.
            canvas.drawCircle(startHandleCenterX, startHandleCenterY - textSize, textSize, selectionPaint);
            startHandleRect = new RectF(startHandleCenterX - textSize * 2, startHandleCenterY -  textSize - textSize * 3, startHandleCenterX + textSize * 2, startHandleCenterY - textSize + textSize);

            fillPath.moveTo(startHandleCenterX, startHandleCenterY);
            float endHandleCenterX, endHandleCenterY, endBandBottomY, endHandleBottomY;
            endHandleCenterX = marginLeft + textPaint.measureText(((String) lines.get(endLine - 1)).substring(0, endColumn));
            endHandleCenterY = statusBarHeight + (endLine - 1) * (textSize + lineGap) + lineGap;
            endHandleBottomY = endHandleCenterY + textSize;
            endBandBottomY = endHandleBottomY + lineGap;
            // On a single row the band runs between the two columns, and the text is taken from
            // the smaller to the larger column, so a start handle dragged past the end still
            // copies.
            if (startLine == endLine) {
                fillPath.lineTo(endHandleCenterX, endHandleCenterY);
                fillPath.lineTo(endHandleCenterX,endBandBottomY);
                if (!TextUtils.equals((CharSequence) lines.get(endLine - 1), "%%%%%%")) {
                    if (endColumn > startColumn) {
                        copiedText.append(((String) lines.get(endLine - 1)).substring(startColumn, endColumn));
                    } else {
                        copiedText.append(((String) lines.get(endLine - 1)).substring(endColumn, startColumn));
                    }
                }
            } else {
                // Across rows the band is one polygon: the start row from the handle to the right
                // margin, the full middle rows, and the end row from the left margin to the end
                // handle. The text is the start row's tail, each middle row whole and the end
                // row's head; spacer rows add nothing.
                fillPath.lineTo((viewWidth - marginLeft), startHandleCenterY);
                fillPath.lineTo((viewWidth - marginLeft), endHandleCenterY);
                fillPath.lineTo(endHandleCenterX, endHandleCenterY);
                fillPath.lineTo(endHandleCenterX, endBandBottomY);
                fillPath.lineTo(marginLeft, endBandBottomY);
                fillPath.lineTo(marginLeft, startBandBottomY);
                if (!TextUtils.equals((CharSequence) lines.get(startLine - 1), "%%%%%%")) {
                    copiedText.append(((String) lines.get(startLine - 1)).substring(startColumn));
                }

                for (int i = startLine ; i < endLine - 1; i++) {
                    if (!TextUtils.equals((CharSequence) lines.get(i), "%%%%%%")) {
                        copiedText.append((String) lines.get(i));
                    }
                }
                if (!TextUtils.equals((CharSequence) lines.get(endLine - 1), "%%%%%%")) {
                    copiedText.append(((String) lines.get(endLine - 1)).substring(0,
                            endColumn));
                }
            }
            fillPath.lineTo(startHandleCenterX, startBandBottomY);
            fillPath.close();
            canvas.drawPath(fillPath, selectionPaint);
            // The end handle hangs below the band; its touch rectangle reaches from the band
            // bottom down four text sizes.
            canvas.drawCircle(endHandleCenterX, endBandBottomY + textSize, textSize, selectionPaint);
            endHandleRect = new RectF(endHandleCenterX - textSize * 2, endBandBottomY + textSize  - textSize, endHandleCenterX + textSize * 2, endBandBottomY + textSize + textSize * 3);
            if (copyTouched) {
                float copyButtonRight = endHandleCenterX + textSize * 4;
                float copyButtonBottom = endBandBottomY + textSize * 4;
                // The pinyin button is offered only when the selection, with no-break spaces and
                // outer blanks removed, is at most two characters long.
                boolean needPinyinButton = copiedText.toString().trim().replaceAll("\u00A0", "").length() <= 2;
                // 右侧要为所有按钮留出的宽度
                float buttonsWidth;
                if (needPinyinButton) {
                    buttonsWidth = textSize * 8;
                } else {
                    buttonsWidth = textSize * 4;
                }
                // Buttons are three text sizes wide, one every four text sizes. The copy button's
                // right edge starts four text sizes right of the end handle and is pulled left so
                // the whole row fits: with textSize 40, a 1080-wide view and two buttons, it ends
                // at most at 920.
                if (copyButtonRight > viewWidth - buttonsWidth) {
                    copyButtonRight = viewWidth - buttonsWidth;
                }
                float copyButtonLeft = copyButtonRight - textSize * 3;
                // When the selection ends on the page's last row, the buttons move to a fixed
                // height near the bottom; otherwise they sit below the end handle, capped at the
                // view bottom.
                if (endLine == lines.size()) {
                    copyButtonBottom = viewHeight - (textSize - lineGap) * 2;
                } else if (copyButtonBottom > viewHeight) {
                    copyButtonBottom = viewHeight;
                }
                float copyButtonTop = copyButtonBottom - textSize * 2;
                copyButtonRect = new RectF(copyButtonLeft, copyButtonTop, copyButtonRight, copyButtonBottom);
                // Buttons are filled in textColor with labels in backgroundColor (copy, read
                // aloud, pinyin), and the text color is restored afterwards.
                textPaint.setColor(textColor);
                canvas.drawRect(copyButtonRect, textPaint);
                textPaint.setColor(backgroundColor);
                canvas.drawText("复制", copyButtonLeft + textSize * 0.5f, copyButtonBottom - textSize * 0.6f, textPaint);
                readAloudButtonRect = new RectF(copyButtonLeft + textSize * 4, copyButtonTop, copyButtonRight + textSize * 4, copyButtonBottom);
                textPaint.setColor(textColor);

                canvas.drawRect(readAloudButtonRect, textPaint);
                textPaint.setColor(backgroundColor);
                canvas.drawText("朗读", copyButtonLeft + textSize * 4 + textSize * 0.5f, copyButtonBottom - textSize * 0.6f, textPaint);
                if (needPinyinButton) {
                    pinyinButtonRect = new RectF(copyButtonLeft + textSize * 8, copyButtonTop, copyButtonRight + textSize * 8, copyButtonBottom);

                    textPaint.setColor(textColor);

                    canvas.drawRect(pinyinButtonRect, textPaint);
                    textPaint.setColor(backgroundColor);
                    canvas.drawText("拼音", copyButtonLeft + textSize * 8 + textSize * 0.5f, copyButtonBottom - textSize * 0.6f, textPaint);
                }
                textPaint.setColor(textColor);

                }
            }
    }

    /**
     * 从 pageEnd 开始排版一页的文本行；action 为 2 时先回退到上一页的起点
     */

    private List buildLines(int action) {
        // Returns the rows and leaves pageEnd just past the last byte they show, so the next
        // forward call continues from there. Blank lines are consumed without producing rows. A
        // heading ends the page early when rows already exist, and otherwise begins the page with
        // the heading plus a null separator row.
        List pageLines = new ArrayList();
        int pageSize = linesPerPage;
        // Backward: picks the row budget for movePageUp. If the remembered page size equals the
        // current budget, a full page is walked back; otherwise the shorter size of a page that
        // ended at a heading is used, and the header title goes back to lastChapterTitle.
        // movePageUp leaves both offsets at the new start, and the page is then laid out forward
        // from there.
        if(action==2){
            if (prevPageLines == 0) {
                prevPageLines = pageSize;
            }
            if(pageLineLimit == prevPageLines){
                pageLineLimit = pageSize;
                prevPageLines = pageSize;
            }else{
                pageLineLimit = prevPageLines;
                chapterTitle = lastChapterTitle;
                titleAdded = false;
            }
            movePageUp();
            if(prevPageLines != pageSize) {
                prevPageLines = pageSize;
            }
        }else{
            pageStart = pageEnd;
            pageLineLimit = pageSize;
        }

        titleAdded = false;
        String line = "";
        // pageEnd moves past each line as soon as it is read and moves back later by any part that
        // did not fit, so at the end it marks the first byte not shown.
        while (pageLines.size() < pageLineLimit && pageEnd < fileLength) {
            byte[] bytes = this.readLineBytes(pageEnd);
            if (bytes == null) {
                break;
            }
            pageEnd += bytes.length;
            try {
                line = new String(bytes, this.charset);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String trimmedLine = PinyinUtil.trimLeadingBlanks(line).trim();
            if (trimmedLine.equals("\r\n") || trimmedLine.equals("\n")) {
                continue;
            } else if (trimmedLine.equals("")) {
                continue;
            }
            boolean addSeparator = false;//是否在章节名后加分隔线
            // 判断是否章节开始
            if (line.length() < 30 && this.isChapterStart(line.trim(), pageEnd)) {
                // isChapterStart gets pageEnd, which is already past this line, so it looks at
                // what follows. If rows already exist, the page stops before the heading:
                // prevPageLines records the shorter page, and pageEnd moves back by the heading's
                // encoded length so the next page begins with it.
                if (pageLines.size() > 0) {
                    prevPageLines = pageLines.size();
                    pageLineLimit = prevPageLines;
                    if (line.length() != 0) {
                        try {
                            if (charSpacing != 0) {
                                line = line.replace("\u00A0", "");
                            }
                            //文件指针前移，以便下次渲染
                            pageEnd -= line.getBytes(charset).length;
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    return pageLines;
                } else {
                    // 本页第一行就是章节名
                    lastChapterTitle = chapterTitle;
                    chapterTitle = PinyinUtil.trimLeadingBlanks(line);
                    addSeparator = true;
                }
            } else if (pageLines.size() == 0 && pageStart != 0 && this.mappedBuffer.get((int) (pageStart - (CHARSET_UTF_16LE.equals(charset) ? 2 : 1))) == '\n') {
                // 本页第一段，且前一个字节是换行符，说明是段落开头，前面空两格
                line = PinyinUtil.trimLeadingBlanks(line);
                line = INDENT + line;
            } else if (pageLines.size() != 0 && line.length() > 0) {
                // 如果不是第一段，则前面空两格
                line = PinyinUtil.trimLeadingBlanks(line);
                line = INDENT + line;
            }
            // Character spacing is added before wrapping, so breakText measures the text as it
            // will be drawn.
            line = this.spaceBetweenChars(line);
            // 切分一段内容
            while (line.length() > 0) {
                if (TextUtils.equals(line.replaceAll("\u00A0", "").trim(), "")) {
                    line = "";
                    break;
                }
                while (line.startsWith("\u00A0")) {
                    line = line.replaceFirst("\u00A0", "");
                }
                // 一行最多能容纳的字符数
                int lineInc = this.textPaint.breakText(line, true, textWidth, null);
                if (lineInc > line.length()) {
                    lineInc = line.length();
                }
                // A row break drops no-break spaces at the row's end and at the start of the
                // remainder; count tracks how many remainder characters are used up beyond
                // lineInc.
                String tempLine = line.substring(lineInc);
                String pageLine = line.substring(0, lineInc);
                while (pageLine.endsWith("\u00A0")) {
                    pageLine = pageLine.substring(0, pageLine.length() - 1);
                }
                int count = 0;
                while (tempLine.startsWith("\u00A0")) {
                    tempLine = tempLine.replaceFirst("\u00A0", "");
                    count++;
                }
                // 下一行开头的标点并入本行
                if (tempLine.length() > 0) {
                    String startChar = String.valueOf(tempLine.charAt(0));
                    Matcher matcher = Pattern.compile("[\\p{P}]").matcher(startChar);
                    if (matcher.matches()) {
                        // Example without spacing: if only "ab" of "ab，" fits, the comma is
                        // appended, count becomes 1 and the rest, substring(3), is empty; the row
                        // may then reach one mark past textWidth.
                        pageLine += tempLine.charAt(0);
                        count++;
                    }
                }
                pageLines.add(pageLine);
                line = line.substring(lineInc + count);
                // Budget reached in mid-paragraph: the unwritten rest stays in line and is handled
                // below.
                if (pageLines.size() >= pageLineLimit) {
                    break;
                }
            }
            if (addSeparator) {
                pageLines.add(null);
                titleAdded = true;
            }
            // Leftover text is given back: pageEnd moves back by its byte length in the file's
            // charset, after the added spacing is removed, so the next page resumes mid-paragraph.
            // Otherwise the paragraph is complete, and spacer rows follow unless it was a heading.
            if (line.replace("\u00A0", "").trim().length() != 0) {
                try {
                    if (charSpacing != 0) {
                        line = line.replace("\u00A0", "");
                    }
                    pageEnd -= line.getBytes(charset).length;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                if (!addSeparator) {
                    for (int i = 0; i < paragraphSpacing; i++) {
                        pageLines.add("%%%%%%");
                    }
                }
            }
        }

        // A page without a heading records its budget as the size for the next backward walk.
        if(!titleAdded){
            prevPageLines = pageLineLimit;
        }
        return pageLines;
    }

    /**
     * 读取指定位置之前的一行
     */
    private byte[] readLineBefore(int pos) {
        // Returns the line that ends just before pos, from the byte after the previous newline up
        // to pos - 1, its own newline included; the nStart != pos - 1 test skips that newline.
        // Example: bytes a b \n c d \n with pos 6 stop at the newline at index 2 and return the
        // three bytes c d \n. With no earlier newline the line runs from offset 0.
        int nStart;
        switch (charset) {
            case CHARSET_UTF_16LE:
                // UTF-16 steps back one byte at a time but tests the pair at nStart and nStart + 1
                // for the newline unit; the unit that ends the line, at pos - 2, is skipped.
                for (nStart = pos - 2; nStart > 0; nStart--) {
                    byte b0 = mappedBuffer.get(nStart);
                    byte b1 = mappedBuffer.get(nStart + 1);
                    if (b0 == 0x0A && b1 == 0x00 && nStart != pos - 2) {
                        nStart += 2;
                        break;
                    }
                }
                break;
            case CHARSET_UTF_16BE:
                for (nStart = pos - 2; nStart > 0; nStart--) {
                    byte b0 = mappedBuffer.get(nStart);
                    byte b1 = mappedBuffer.get(nStart + 1);
                    if (b0 == 0x00 && b1 == 0x0A && nStart != pos - 2) {
                        nStart += 2;
                        break;
                    }
                }
                break;
            default:
                for (nStart = pos - 1; nStart > 0; nStart--) {
                    byte b0 = mappedBuffer.get(nStart);
                    if (nStart - pos > 4000) {
                        break;
                    }
                    if (b0 == 0x0A && nStart != pos - 1) {
                        nStart += 1;
                        break;
                    }
                }
                break;
        }
        // A pos of 0, or below 2 for UTF-16, leaves nStart negative, so it is clamped to 0.
        if (nStart < 0) {
            nStart = 0;
        }
        int length = pos - nStart;
        byte[] buff = new byte[length];
        for (int i = 0; i < length; i++) {
            buff[i] = mappedBuffer.get((nStart + i));
        }
        return buff;
    }

    /**
     * Moves pageStart back over pageLineLimit rows, re-wrapping each earlier paragraph as
     * buildLines would, so the counts match, and ends with pageEnd = pageStart for the forward
     * layout that follows. The walk stops early at a heading, so a backward page never reaches
     * back past a chapter start. At offset 0 it only resets both offsets.
     */
    private void movePageUp() {
        if (pageStart <= 0) {
                pageEnd = 0;
                pageStart = 0;
        } else {
            long lastStart = 0;
            String line = "";
            int lineCount = 0;
            String beginningString = "";
            // Each pass takes the line just before pageStart; blank lines only move pageStart
            // back.
            while (lineCount < pageLineLimit && pageStart > 0) {
                byte[] bytes = this.readLineBefore((int) pageStart);
                try {
                    line = new String(bytes, this.charset);
                } catch (UnsupportedEncodingException e) {
                    Log.e("BookPageFactory", "pageUp->转换编码失败", e);
                }
                String trimmedLine = PinyinUtil.trimLeadingBlanks(line).trim();

                //不是空行
                if (trimmedLine.equals("\r\n") || trimmedLine.equals("\n")) {
                    pageStart -= bytes.length;
                    continue;
                } else if (trimmedLine.equals("")) {
                    pageStart -= bytes.length;
                    continue;
                }
                boolean addSeparator = false;
                // 判断是否是一个新章节的开始（只看整行：页首落在段落中间时读到的是半行）
                if (line.endsWith("\n") && line.length() < 30 && this.isChapterStart(line.trim(), pageStart)) {
                    // A heading adds one row here on top of its wrapped rows. If that fills the
                    // budget while the page being left began with a heading, pageStart moves
                    // before the heading and the walk ends. Otherwise the walk stops after this
                    // heading, and if the page being left began with a heading, the header takes
                    // this heading's title.
                    lineCount++;
                    if (lineCount == pageLineLimit) {
                        if (titleAdded) {
                            pageStart -= bytes.length;
                            pageEnd = pageStart;
                            return;
                        } else {
                            addSeparator = true;
                        }
                    } else {
                        addSeparator = true;
                    }
                    if (titleAdded) {
                        chapterTitle = PinyinUtil.trimLeadingBlanks(line);
                        addSeparator = true;
                    }
                } else if (line.length() > 0) {
                    // Ordinary text is indented and spaced the same way buildLines does it, so
                    // breakText splits it into the same rows.
                    String replace = PinyinUtil.trimLeadingBlanks(line);
                    // Keeps whatever PinyinUtil.trimLeadingBlanks removed from the raw line, so its
                    // bytes are counted back in when the page start falls inside the paragraph.
                    beginningString = line.replace(replace, "");
                    line = PinyinUtil.trimLeadingBlanks(line);
                    line = INDENT + line;
                    line = this.spaceBetweenChars(line);
                }
                // pageStart now sits at this line's start; if only part of the paragraph fits, it
                // is moved forward again below.
                pageStart -= bytes.length;
                // 转换切割占得行数
                Vector<String> lines = new Vector<String>();
                // Local rows of this one paragraph, separate from the field lines.
                int needNewPageLines = 0;
                while (line.length() > 0) {
                    if (TextUtils.equals(line.replaceAll("\u00A0", "").trim(), "")) {
                        line = "";
                        break;
                    }

                    while (line.startsWith("\u00A0")) {
                        line = line.replaceFirst("\u00A0", "");
                    }

                    lineCount++;
                    // 判断一行占几个字符
                    lastStart = this.textPaint.breakText(line, true, textWidth, null);
                    if (lastStart > line.length()) {
                        lastStart = line.length();
                    }
                    String tempLine = line.substring((int) lastStart);
                    String pageLine = line.substring(0, (int) lastStart);
                    while (pageLine.endsWith("\u00A0")) {
                        pageLine = pageLine.substring(0, pageLine.length() - 1);
                    }
                    int count = 0;
                    while (tempLine.startsWith("\u00A0")) {
                        tempLine = tempLine.replaceFirst("\u00A0", "");
                        count++;
                    }
                    if (tempLine.length() > 0) {
                        String startChar = String.valueOf(tempLine.charAt(0));
                        Matcher matcher = Pattern.compile("[\\p{P}]").matcher(startChar);
                        if (matcher.matches()) {
                            pageLine += tempLine.charAt(0);
                            count++;
                        }
                    }
                    lines.add(pageLine);
                    line = line.substring((int) lastStart + count);
                    // When the budget is reached with text still left, needNewPageLines records
                    // how many of this paragraph's rows fit; the page shows that many rows from
                    // the paragraph's end.
                    if (lineCount == pageLineLimit) {
                        if (line.length() <= 0) {
                            break;
                        }
                        needNewPageLines = lines.size();
                    }
                }
                // 段落超出本页，页首定位到段落中间
                if (needNewPageLines != 0) {
                    // The skipped rows are the first total - needNewPageLines. Their text, with
                    // spacing and indent stripped and beginningString in front, is re-encoded, and
                    // its length is added to pageStart. Example: 27 rows counted before a 5-row
                    // paragraph with a 29-row budget leave 2 rows, so the first 3 are skipped.
                    String pageContent = "";
                    for (int i = 0; i < lines.size() - needNewPageLines; i++) {
                        pageContent += lines.get(i);
                    }
                    try {
                        if (!TextUtils.equals(pageContent, "")) {
                            if (charSpacing != 0) {
                                pageContent = pageContent.replace("\u00A0", "");
                            }
                            pageContent = pageContent.replace(INDENT, "");
                            pageStart += (beginningString+pageContent).getBytes(charset).length;
                        }
                        pageEnd = pageStart;
                        return;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Spacer rows after the paragraph count toward the budget, as buildLines adds
                    // them.
                    if (!addSeparator) {
                        lineCount += paragraphSpacing;
                    }
                }
                // After a heading the walk ends, so the new page begins with that heading.
                if (addSeparator) {
                    if (titleAdded) {
                        pageEnd = pageStart;
                        pageStart = pageEnd;
                    }
                    break;
                }
            }
            // Forward layout reads from pageEnd, so it is set to the new start.
            pageEnd = pageStart;
        }
    }

    /**
     * Maps the file and detects its charset with both offsets at 0, but creates no lines list and
     * no canvas; that is enough for getChapterList but not for drawing.
     */
    public BookPageFactory openFile(String filePath) throws IOException {
        File book = new File(filePath);
        fileLength = book.length();
        try (RandomAccessFile file = new RandomAccessFile(book, "r")) {
            mappedBuffer = file.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, fileLength);
        }
        charset = detectCharset(book);
        pageStart = 0;
        pageEnd = 0;
        return this;
    }

    /**
     * Scans lines forward from pageEnd and returns each heading as name%%%%%%offset, where offset
     * is the start of the heading line, joined by ~~~~~~, for example "Chapter
     * 1%%%%%%0~~~~~~Chapter 2%%%%%%5120". If the first 200 non-blank lines hold no heading,
     * scanning stops with an empty result; once one is found it runs to the end of the file.
     * pageEnd is left where scanning stopped.
     */
    public String getChapterList() {
        StringBuilder stringBuilder = new StringBuilder();
        int num = 0;
        while (true) {
            // Blank lines undo their increment, so only text lines count toward the 200.
            if (num < 200) {
                num++;
            } else {
                if (stringBuilder.toString().equals("")) {
                    break;
                }
            }
            if (pageEnd == fileLength) {
                break;
            }
            byte[] bytes = readLineBytes(pageEnd);
            if (bytes == null) {
                continue;
            }
            pageEnd = pageEnd + bytes.length;

            String line = "";
            try {
                line = new String(bytes, charset).trim();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            if (TextUtils.equals(line, "\n\r") || TextUtils.equals(line, "\n") || TextUtils.equals(line, "")) {
                // 不计数空行和换行
                num--;
                continue;
            }
            // 章节名和起始位置，格式：名称%%%%%%位置，多项用 ~~~~~~ 分隔
            if (line.length() < 30 && this.isChapterStart(line, pageEnd)) {
                if (!stringBuilder.toString().equals("")) {
                    stringBuilder.append("~~~~~~");
                }
                stringBuilder.append(PinyinUtil.trimLeadingBlanks(line));
                stringBuilder.append("%%%%%%");
                stringBuilder.append(pageEnd - bytes.length);
            }
        }
        return stringBuilder.toString();
    }

    /**
     * progress is a percentage from 0 to 100. Example: 25 in a 1000-byte file starts at byte 250.
     * The byte offset may land inside a line or character; UTF-16 keeps it on a two-byte unit. At
     * 100 the last page is shown.
     */
    public void jumpToProgress(double progress) {
        // lines is cleared below, so it must already exist, as initReader creates it.
        chapterTitle = null;
        pageStart = (long) (fileLength * progress / 100);
        if (charset.startsWith("UTF-16")) pageStart -= pageStart % 2;
        pageEnd = pageStart;
        lines.clear();
        // At 100 the offset equals the file length, where no forward page exists, so prevPage lays
        // out the page that ends there.
        if (pageStart == fileLength) {
            prevPageLines = pageLineLimit;  // a full page back from the end
            prevPage();
        }
        refreshPage();
    }

    /**
     * Starts a selection at a press: presses outside the text area are ignored, and the point
     * becomes a 1-based row and a column counted with spacing. The cell width is textSize +
     * charSpacing * textSize / 4. Example: textSize 40, charSpacing 1 and x 120 past the margin
     * give cell 50 and index 2, so the column is 2 * 2 - 1 = 3. copyTouched is set even for an
     * ignored press.
     */
    public void startCopyMode(float x, float y) {
        copyTouched = true;
        if (x < marginLeft || x > viewWidth - marginLeft
                || y < statusBarHeight
                || y > viewHeight - padding - lineGap- textSize) {
            return;
        }
        if (copyState == null) {
            copyState = new HashMap();
        }
        // Line n's baseline lies n pitches below the status bar and its glyphs stand just above
        // it, so a press between baselines n - 1 and n is on line n (1-based).
        int line = (int) ((y - statusBarHeight) / (textSize + lineGap)) + 1;
        int column = (int) ((x - marginLeft) / (textSize + charSpacing * textSize / 4) ) * (charSpacing + 1) - charSpacing;
        // The heading row cannot start a selection, and rows outside the page are clamped to it.
        if (titleAdded && line == 1) {
            return;
        } else if (line > lines.size()) {
            line = lines.size();
        } else if (line < 1){
            line = 1;
        }
        String str = (String) lines.get(line - 1);
        // Null separator rows, empty rows and rows shorter than the column start no selection.
        if (TextUtils.isEmpty(str) || (str != null && str.length() < column)) {
            return;
        }
        int endCol;
        // The first end column covers one character step from the column at the row end or near
        // the right edge, and two steps elsewhere: with charSpacing 1 and column 3 that gives 5 or
        // 7.
        if (str.length() == column) {
            endCol = column + charSpacing + 1;
        } else {
            if ((marginLeft + column * (textSize + charSpacing * textSize / 4)) > (viewWidth - marginLeft - textSize)) {
                endCol = column + charSpacing + 1;
            } else {
                endCol = column + ((charSpacing + 1) * 2);
            }
        }
        // drawPage(1) finds lines filled, so the page is repainted with the selection but not laid
        // out again.
        this.copyMode = true;
        copyState.put("copy_mode_start_line", line);
        copyState.put("copy_mode_start_column", column);
        copyState.put("copy_mode_end_line", line);
        copyState.put("copy_mode_end_column", endCol);
        this.drawPage(1);
        this.pageImageView.invalidate();

    }

    /**
     * Moves a handle during a drag. x and y become whole rows and character steps that are added
     * to the positions saved when the drag began, so they act as offsets from that point. Example:
     * textSize 40, lineGap 20 and charSpacing 1 with y 130 and x 100 give 2 rows and 2 cells, that
     * is 4 characters; casting truncates toward zero.
     */
    public void moveCopyHandle(float x, float y, boolean up) {
        // The first move of a drag snapshots all four positions into *_temp keys; release removes
        // them, so the next drag takes a new snapshot.
        if (copyState.get("copy_mode_start_line_temp") == null) {
            copyState.put("copy_mode_start_line_temp", copyState.get("copy_mode_start_line"));
            copyState.put("copy_mode_start_column_temp", copyState.get("copy_mode_start_column"));
            copyState.put("copy_mode_end_line_temp", copyState.get("copy_mode_end_line"));
            copyState.put("copy_mode_end_column_temp", copyState.get("copy_mode_end_column"));

        }
        int line = (int) (y / (textSize + lineGap));
        int column = (int) (x / (textSize + charSpacing * textSize / 4));
        int endColumn = (charSpacing + 1) * column;
        if (dragHandle == 0) {
            copyState.put("copy_mode_start_line", (int) copyState.get("copy_mode_start_line_temp") + line);
            copyState.put("copy_mode_start_column", (int) copyState.get("copy_mode_start_column_temp") + endColumn);
        } else if (dragHandle == 1) {
            copyState.put("copy_mode_end_line", (int) copyState.get("copy_mode_end_line_temp") + line);
            copyState.put("copy_mode_end_column", (int) copyState.get("copy_mode_end_column_temp") + endColumn);
        }
        // The start line may not pass the end line; the handle being dragged is pinned to the
        // other one's line.
        if ((int) copyState.get("copy_mode_start_line") > (int) copyState.get("copy_mode_end_line")) {
            if (dragHandle == 0) {
                copyState.put("copy_mode_start_line", copyState.get("copy_mode_end_line"));
            } else if (dragHandle == 1) {
                copyState.put("copy_mode_end_line", copyState.get("copy_mode_start_line"));
            }
        }
        // Release ends the drag and shows the buttons again; while the handle moves they are
        // hidden.
        if (up) {
            copyState.remove("copy_mode_start_line_temp");
            copyState.remove("copy_mode_start_column_temp");
            copyState.remove("copy_mode_end_line_temp");
            copyState.remove("copy_mode_end_column_temp");
            dragHandle = -1;
            copyTouched = true;
        } else {
            if (copyTouched){
                copyTouched = false;
            }
        }
        this.drawPage(1);
        this.pageImageView.invalidate();
    }

    /**
     * Takes effect at the next layout, for example through redrawPage; rows already laid out keep
     * the old spacing.
     */
    public void setCharSpacing(int charGap) {
        this.charSpacing = charGap;
    }

    /**
     * Lays out from the byte offset as given, for instance a start offset from getChapterList;
     * lines must already exist.
     */
    public void jumpToPosition(long position) {
        this.pageStart = position;
        this.pageEnd = pageStart;
        lines.clear();
        refreshPage();
    }

    /**
     * Strokes with borderPaint. API 21 and later draw corners of radius 20, while older versions,
     * which lack the float drawRoundRect overload, draw a plain rectangle.
     */
    public void drawBorder(Canvas canvas, int width, int height) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            canvas.drawRoundRect(0, 0, width, height, 20, 20, borderPaint);
        } else {
            canvas.drawRect(0, 0, width, height, borderPaint);
        }
    }

    /**
     * Only repaints: rows wrapped with the old typeface are kept unless lines is empty, so a full
     * relayout needs redrawPage.
     */
    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
        if (lines != null) {
            this.drawPage(1);
        }
    }

    /**
     * progress is a percentage from 0 to 100 that becomes the starting byte, so 50 in a 2000-byte
     * file gives 1000; values above 100 throw. fileLength is set first because initReader maps
     * that many bytes.
     */
    public void openFileAtProgress(String filePath, double progress,
                                   Bitmap backgroundBitmap, ImageView pageImageView) throws IOException {
        if (progress > 100.0D) {
            throw new RuntimeException("progress can not more than 1");
        }
        File book = new File(filePath);
        this.fileLength = book.length();
        this.initReader(backgroundBitmap, pageImageView, book,
                (long) (fileLength * progress / 100.0D));
    }

    /**
     * begin is a byte offset and must lie within the file.
     */
    public void openFileAtPosition(String filePath, long begin,
                                   Bitmap backgroundBitmap, ImageView pageImageView) throws IOException {
        if (begin < 0L) {
            throw new RuntimeException("begin must more than 0");
        }
        File book = new File(filePath);

        // fileLength is needed both by the bounds check below and by the mapping in initReader.
        this.fileLength = book.length();
        if (begin > fileLength) {
            throw new RuntimeException("begin can not be more than 0 totalLength");
        }
        this.initReader(backgroundBitmap, pageImageView, book, begin);
    }

    public int getTextSize() {
        return textSize;
    }

    public void setBatteryLevel(int level) {
        this.batteryLevel = level;
    }

    public int getCharSpacing() {
        return charSpacing;
    }

    /**
     * Recomputes linesPerPage; the page on screen keeps its rows until it is laid out again.
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
        this.textPaint.setTextSize(this.textSize);
        this.linesPerPage = this.contentHeight / (
                textSize + lineGap) - 1;
    }

    public int getLineGap() {
        return lineGap;
    }

    /**
     * textWidth loses both margins, so a 1080-wide view with margin 40 wraps rows at 1000 pixels.
     */
    public void setMarginLeft(int marginLeft) {
        this.marginLeft = marginLeft;
        this.textWidth = (this.viewWidth - this.marginLeft * 2);
        this.linesPerPage = this.contentHeight / (
                this.textSize + this.lineGap) - 1;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Changes the row pitch, and linesPerPage follows: with contentHeight 1800 and textSize 40, a
     * gap of 20 gives 29 rows and a gap of 50 gives 1800 / 90 - 1 = 19.
     */
    public void setLineGap(int lineGap) {
        this.lineGap = lineGap;
        this.linesPerPage = this.contentHeight / (
                this.textSize + this.lineGap) - 1;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Lays out the open page again from pageStart, for example after a setting changed.
     */
    public void redrawPage() {
        // Drops the saved forward turn, so the next prevPage walks back with movePageUp instead of
        // rebuilding the previous page from its stored start.
        this.turnEnd = -1;
        this.pageEnd = this.pageStart;
        this.lines.clear();
        this.drawPage(1);
        this.pageImageView.invalidate();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        this.textPaint.setColor(textColor);
    }

    /**
     * Right after a nextPage, the page left behind is rebuilt from turnStart; that fills lines, so
     * drawPage(2) only paints it. Otherwise lines stays empty, and drawPage(2) makes buildLines
     * walk back with movePageUp. The view is not invalidated here.
     */
    public void prevPage() {
        this.lines.clear();
        // Back over the last forward turn, the page it left is laid out again from its start.
        if (pageStart == turnEnd) {
            pageEnd = turnStart;
            lines = buildLines(1);
            chapterTitle = turnTitle;
            lastChapterTitle = turnLastTitle;
        }
        this.drawPage(2);
    }

    /**
     * Lays out the page that starts where this one ends; at the end of the file there is none.
     */
    public void nextPage() {
        if (isAtEnd()) {
            return;
        }
        // Example: while bytes 0 to 812 are shown, this saves turnStart 0 and the titles;
        // buildLines then starts the new page at 812, which is stored as turnEnd, so a prevPage at
        // pageStart 812 rebuilds the page from 0.
        turnStart = pageStart;
        turnTitle = chapterTitle;
        turnLastTitle = lastChapterTitle;
        this.lines.clear();
        this.drawPage(1);
        // Read after drawPage, because buildLines moves pageStart to the old pageEnd.
        turnEnd = pageStart;
    }

    /**
     * Runs when any chapter information exists: a non-empty chapters list, a chapterTitle or a
     * lastChapterTitle. It walks back line by line from pageStart, and at the chosen heading it
     * lays out and draws that page. If the walk reaches offset 0 first, it falls back to jumping
     * back 1% of the file, or to 0.
     */
    public void prevChapter() {
        //跳到上一章的起始位置
        if (chapters != null && chapters.size() != 0 || (chapterTitle != null
                || lastChapterTitle != null)) {
            // 当前页不是章节首页时，向前找到的第一个章节名属于本章，需要跳过
            boolean skipCurrentChapter;
            if (!titleAdded) {
                skipCurrentChapter = true;
            } else {
                titleAdded = false;
                skipCurrentChapter = false;
            }
            String line = "";
            while (pageStart > 0) {
                byte[] bytes = this.readLineBefore((int) pageStart);
                try {
                    line = new String(bytes, charset);
                } catch (UnsupportedEncodingException e) {
                    Log.e("BookPageFactory", "pageUp->转换编码失败", e);
                }
                // Only whole lines ending in a newline and shorter than 30 characters are tested;
                // every line, heading or not, moves pageStart back by its length.
                if (line.endsWith("\n") && line.length() < 30 && this.isChapterStart(line.trim(), pageStart)) {
                    if (skipCurrentChapter) {
                        skipCurrentChapter = false;
                    } else {
                        pageStart -= bytes.length;
                        pageEnd = pageStart;
                        lines.clear();
                        // Full budget, since the found page starts fresh at its heading.
                        pageLineLimit = linesPerPage;
                        lines = buildLines(1);
                        drawPage(1);
                        return;
                    }
                }
                pageStart -= bytes.length;
            }
        }
        // Example: from 37.5 % this jumps to 36.5 %, and from 0.8 % to 0.
        double minusProgress = this.getProgress() - 1;
        this.jumpToProgress(getProgress() > 1 ? minusProgress : 0);
    }

    /**
     * titleAdded, set by buildLines on a page that begins with a heading, is the stop signal. The
     * pages passed over are laid out but never drawn, and the view is not invalidated here.
     */
    public void nextChapter() {
        //逐页向后排版，直到遇到下一章的首页或文件末尾
        if (chapters != null && chapters.size() != 0 || (chapterTitle != null
                || lastChapterTitle != null)) {
            titleAdded = false;
            while (!titleAdded) {
                lines.clear();
                lines = buildLines(1);
                if (pageEnd == fileLength) {
                    break;
                }
            }
            drawPage(1);
            return;
        }
        //没有章节信息，直接跳1%
        double plusProgress = this.getProgress() + 1;
        // From 99 or more the target is 100, which jumpToProgress shows as the last page; 99.4
        // goes to 100 and 42 goes to 43.
        this.jumpToProgress(getProgress() < 99 ? plusProgress : 100);
    }

    /**
     * Percentage of bytes before pageEnd, so it reflects the end of the shown page: a pageEnd of
     * 250 in 1000 bytes gives 25.0. An empty file gives 0 instead of dividing by zero.
     */
    public double getProgress() {
        return fileLength == 0 ? 0 : (double) pageEnd / fileLength * 100;
    }

    public int getMarginLeft() {
        return marginLeft;
    }

    /**
     * Repaints without a new layout while lines is filled, then invalidates the view.
     */
    public void refreshPage() {
        this.drawPage(1);
        this.pageImageView.invalidate();
    }

    /**
     * Lays the page out again from pageStart and shows it; unlike redrawPage, it keeps the saved
     * forward turn for prevPage.
     */
    public void reloadPage() {
        pageEnd = pageStart;
        lines.clear();
        this.drawPage(1);
        this.pageImageView.invalidate();
    }

    /**
     * Can be passed to openFileAtPosition to reopen at this page.
     */
    public long getPageStart() {
        return pageStart;
    }

    /**
     * True once the shown page reaches the end of the file; nextPage then does nothing.
     */
    public boolean isAtEnd() {
        return pageEnd == fileLength;
    }
}
