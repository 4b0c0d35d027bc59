/*
 * Tests the reader's settings popup and page rendering on a five-chapter UTF-8 book opened through
 * an ACTION_VIEW file intent. Native graphics are on, so drawn pages can be compared as bitmaps.
 * setUp mounts the storage, writes the book and registers a shadow accelerometer. It also writes
 * reader_settings preferences that turn off automatic day/night, the first-read guide and page
 * animation. Each test then calls open(), which fills a, w and h for the touch helpers, and every
 * touch is followed by 50 ms of main-looper idling so popup and redraw work runs before the
 * assertions.
 */
package com.example.txtreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.txtreader.util.ScreenUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9: the reader's menu, colours and fonts, night mode, brightness, selection and status, on an opened book. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReaderMenuTest {
    /**
     * Handed to TestStorage.mount in setUp as the storage root.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Added to the SensorManager's shadow in setUp; sense() pushes readings through it.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    /**
     * Five chapters from TestStorage.chapters(5, 12), with an extra clause appended after each
     * match of the replaced text so that lines run long enough for selections that span lines.
     */
    private final String text = TestStorage.chapters(5, 12).replace("上。", "上。山风吹过树林，远处传来钟声，他停下脚步回头看了一眼。");
    private ActivityController<ReadActivity> controller;
    private File root;
    private File book;
    private ReadActivity a;
    private int w;
    private int h;

    @Before
    public void setUp() throws Exception {
        root = TestStorage.mount(storage.getRoot());
        book = TestStorage.book(root, "books/book.txt", text, "UTF-8");
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        // commit is synchronous, so the flags are stored before open() starts the activity that
        // reads them.
        prefs().edit().putBoolean("auto_day_night_switch", false).putBoolean("if_first_time_read", false)
                .putBoolean("page_anim_switch", false).commit();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("reader_settings", Context.MODE_PRIVATE);
    }

    /** Opens the book as a file manager does: ACTION_VIEW with a file: Uri. */
    private void open() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(book));
        // Resolved through the package manager, so the manifest's view filter picks the activity
        // class.
        intent.setClassName(app, app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        controller = Robolectric.buildActivity(ReadActivity.class, intent).setup();
        // One settle for the book load; the width and height are then read from ScreenUtils on the
        // opened activity.
        TestStorage.settle();
        a = controller.get();
        w = ScreenUtils.getScreenWidth(a);
        h = ScreenUtils.getScreenHeight(a);
    }

    private static void idle() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private void touch(int action, float x, float y) {
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        idle();
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private void tap(RectF r) {
        tap(r.centerX(), r.centerY());
    }

    private void menu() {
        tap(w / 2f, h / 2f);
    }

    private View view(int id) {
        // Ids are looked up in the popup's content view, not the activity's window.
        return a.readerSettingsPopup.getContentView().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private void bar(int progress) {
        // setProgress calls the bar's change listener, so the value reaches the reader without a
        // click.
        a.readerSettingsPopup.seekBar.setProgress(progress);
    }

    private Bitmap page() {
        // Copies the bitmap shown in the ImageView with id cl, so later redraws cannot change the
        // snapshot that sameAs compares.
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.cl)).getDrawable()).getBitmap().copy(Bitmap.Config.ARGB_8888, false);
    }

    private String line(int index) {
        // Non-breaking spaces are removed so a line compares equal to substrings of the source
        // text.
        return ((String) a.reader.lines.get(index)).replace("\u00a0", "");
    }

    private String clip() {
        // The text of the first item of the primary clip, as placed there by the copy button.
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Long-presses the character in cell column of 1-based page line, as the reader maps a touch to text. */
    private void press(int line, int column) throws InterruptedException {
        // Column centre = marginLeft + (column + 0.5) × (ts + charSpacing × ts / 4). For example,
        // margin 20, ts 24, spacing 1 and column 6 give 20 + 6.5 × 30 = 215.
        int ts = a.reader.getTextSize();
        float x = a.reader.getMarginLeft() + (column + 0.5f) * (ts + a.reader.getCharSpacing() * ts / 4);
        // The status bar height, plus line × (ts + lineGap), minus half a text size, lands on the
        // glyphs of that line and not in the gap.
        float y = ScreenUtils.getStatusBarHeight(a) + line * (ts + a.reader.getLineGap()) - ts / 2f;  // on its glyphs
        touch(MotionEvent.ACTION_DOWN, x, y);
        // Holding for 600 ms of real time makes the down count as a long press before the up
        // arrives.
        Thread.sleep(600);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private void sense(float value) {
        // The same value on all three axes; the first test sends 0 and then 100 about 100 ms apart
        // as a shake.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{value, value, value}).build());
        idle();
    }

    private void confirmDialog() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void menuOpensByCentreTapOrShakeAndASettingRedrawsFromThePageStartAndIsKept() throws Exception {
        open();
        // Two lower taps move the page start past zero, so the redraw check below can fail if the
        // page restarts.
        tap(w / 2f, h * 0.9f);
        tap(w / 2f, h * 0.9f);
        long start = a.reader.getPageStart();
        String first = line(0).substring(0, 4);
        assertTrue(start > 0);
        menu();
        assertTrue(a.readerSettingsPopup.isShowing());
        click(R.id.d3);
        // The bar shows 24 after this click, and the next click is expected to raise the text size
        // to 25.
        assertEquals(24, a.readerSettingsPopup.seekBar.getProgress());
        click(R.id.d0);
        assertEquals(25, a.reader.getTextSize());
        assertEquals("25", a.progressLabel.getText().toString());
        // After the size change the page start and its first four characters stay the same, so the
        // page redraws from the same start.
        assertEquals(start, a.reader.getPageStart());
        assertEquals(first, line(0).substring(0, 4));
        // ACTION_OUTSIDE on the popup's root view closes the popup.
        a.readerSettingsPopup.getContentView().getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertFalse(a.readerSettingsPopup.isShowing());
        // Readings of 0 and then 100 on each axis, 100 ms apart, must reopen the menu.
        sense(0);
        Thread.sleep(100);
        sense(100);
        assertTrue(a.readerSettingsPopup.isShowing());
        // Destroying and reopening reads the stored text size back.
        controller.pause().stop().destroy();
        open();
        assertEquals(25, a.reader.getTextSize());
    }

    @Test
    public void seekBarMapsEachTabsValueWithinItsBounds() throws Exception {
        open();
        menu();
        click(R.id.d7);  // character spacing 1 shows as 20, as does margin 20: the margin tab must still take +
        click(R.id.d6);
        click(R.id.d0);
        assertEquals(21, a.reader.getMarginLeft());
        // Expected margins after each pair: bar 99 plus a d0 click gives 99, and bar 1 plus a cy
        // click gives 1.
        bar(99);
        click(R.id.d0);
        assertEquals(99, a.reader.getMarginLeft());
        bar(1);
        click(R.id.cy);
        assertEquals(1, a.reader.getMarginLeft());
        click(R.id.d3);
        bar(5);
        // Bar 5 gives text size 12 and the bar itself is reset to 12, so values below 12 are
        // raised to 12.
        assertEquals(12, a.reader.getTextSize());
        assertEquals(12, a.readerSettingsPopup.seekBar.getProgress());
        click(R.id.cy);
        assertEquals(12, a.reader.getTextSize());
        click(R.id.d5);
        bar(31);
        // The line gap follows the bar divided by 3 with integer division, so 31 gives 10; after
        // bar 99 a d0 click still leaves 33.
        assertEquals(10, a.reader.getLineGap());
        bar(3);
        click(R.id.cy);
        assertEquals(1, a.reader.getLineGap());
        bar(99);
        click(R.id.d0);
        assertEquals(33, a.reader.getLineGap());
        click(R.id.d7);
        bar(60);
        // Character spacing is the bar divided by 20: 60 gives 3, 100 gives 5 and 0 gives 0.
        assertEquals(3, a.reader.getCharSpacing());
        bar(100);
        click(R.id.d0);
        assertEquals(5, a.reader.getCharSpacing());
        bar(0);
        click(R.id.cy);
        assertEquals(0, a.reader.getCharSpacing());
        click(R.id.d8);
        bar(50);
        // Paragraph spacing is the bar divided by 25: 50 gives 2 and 100 gives 4.
        assertEquals(2, a.reader.paragraphSpacing);
        bar(100);
        click(R.id.d0);
        assertEquals(4, a.reader.paragraphSpacing);
        click(R.id.d4);
        bar(40);
        // Brightness is the bar times 2.5: 40 gives 100 and 100 gives 250.
        assertEquals(100, a.brightness);
        bar(100);
        click(R.id.d0);
        assertEquals(250, a.brightness);
        click(R.id.d2);
        bar(50);
        // The progress tab shows its value as a percentage and moves the page start to that share
        // of the file: 50 gives half the file's length.
        assertEquals("50 %", a.progressLabel.getText().toString());
        assertEquals(book.length() / 2, a.reader.getPageStart());
    }

    @Test
    public void colourBlocksSetTheColourTheirButtonNames() throws Exception {
        open();
        menu();
        int background = a.reader.getBackgroundColor();
        // The expected colours are entry 1 of array a and entry 2 of array d, parsed with
        // Color.parseColor.
        int textColour = Color.parseColor(app.getResources().getStringArray(R.array.a)[1]);
        int backgroundColour = Color.parseColor(app.getResources().getStringArray(R.array.d)[2]);
        LinearLayout blocks = (LinearLayout) view(R.id.db);
        click(R.id.d9);
        // After clicking d9, block 1 changes the text colour only; after clicking d_, block 2
        // changes the background only.
        blocks.getChildAt(1).performClick();
        assertEquals(textColour, a.reader.getTextColor());
        assertEquals(background, a.reader.getBackgroundColor());
        click(R.id.d_);
        blocks.getChildAt(2).performClick();
        assertEquals(backgroundColour, a.reader.getBackgroundColor());
        assertEquals(textColour, a.reader.getTextColor());
        // Pause writes both colours to reader_settings under the keys read back below.
        controller.pause();
        assertEquals(textColour, prefs().getInt("reader_settings_textcolor", 0));
        assertEquals(backgroundColour, prefs().getInt("reader_settings_bgcolor", 0));
    }

    @Test
    public void fontsListTheTtfFilesAndSwitchThePageAndChapterList() throws Exception {
        open();
        menu();
        LinearLayout list = (LinearLayout) view(R.id.db);
        click(R.id.da);
        // With no font files yet, the list holds a single text row naming the /txtReader/fonts
        // path.
        assertEquals(1, list.getChildCount());
        assertTrue(((TextView) list.getChildAt(0)).getText().toString().contains("/txtReader/fonts"));
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("fonts/AndroidClock.ttf")) {
            // A real TTF from the test resources plus a non-font file: the row count only grows by
            // one.
            Files.copy(in, new File(root, "txtReader/fonts/clock.ttf").toPath());
        }
        Files.write(new File(root, "txtReader/fonts/readme.txt").toPath(), new byte[]{'x'});
        click(R.id.da);
        assertEquals(2, list.getChildCount());
        Bitmap before = page();
        list.getChildAt(1).performClick();
        // Choosing row 1 must change the drawn page.
        assertFalse(page().sameAs(before));
        click(R.id.cw);
        RecyclerView chapters = a.findViewById(R.id.cn);
        Typeface row = ((TextView) chapters.getChildAt(0)).getTypeface();
        // The chapter rows also take the chosen typeface.
        assertTrue(row != null && !Typeface.DEFAULT.equals(row));
        menu();  // closes the chapter list, the next tap opens the menu
        menu();
        // Row 0 switches back, and the page must then match the earlier snapshot pixel for pixel.
        list.getChildAt(0).performClick();
        idle();
        assertTrue(page().sameAs(before));
        click(R.id.cw);
        row = ((TextView) chapters.getChildAt(0)).getTypeface();
        assertTrue(row == null || Typeface.DEFAULT.equals(row));
    }

    @Test
    public void dayNightButtonSwitchesColoursLabelStatusBarAndTheLibrary() throws Exception {
        open();
        int dayText = a.reader.getTextColor();
        int dayBackground = a.reader.getBackgroundColor();
        // Night colours come from resources; the button label, status bar colour and a freshly
        // built MainActivity must all follow the switch.
        int night = ContextCompat.getColor(a, R.color.au);
        menu();
        click(R.id.cx);
        assertEquals(ContextCompat.getColor(a, R.color.at), a.reader.getTextColor());
        assertEquals(night, a.reader.getBackgroundColor());
        assertEquals(a.getString(R.string.c7), ((TextView) view(R.id.cx)).getText().toString());
        assertEquals(night, a.getWindow().getStatusBarColor());
        assertTrue(Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get().nightMode);
        click(R.id.cx);
        assertEquals(dayText, a.reader.getTextColor());
        assertEquals(dayBackground, a.reader.getBackgroundColor());
        assertEquals(a.getString(R.string.bj), ((TextView) view(R.id.cx)).getText().toString());
        // Switching back to day stores time_mode as 1.
        assertEquals(1, prefs().getInt("time_mode", 0));
    }

    @Test
    public void brightnessFollowsTheSystemOrTheBarButtonsAndDrag() throws Exception {
        open();
        assertTrue(a.isDefaultBrightness);
        menu();
        click(R.id.d4);
        bar(40);
        assertFalse(a.isDefaultBrightness);
        // Bar 40 gives brightness 100; the window takes 100/255, and the system setting stores
        // 100.
        assertEquals(100 / 255f, a.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(100, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        click(R.id.d0);
        assertEquals(101, a.brightness);
        // Clicking cv returns to the system brightness, which clears the window override.
        click(R.id.cv);
        assertTrue(a.isDefaultBrightness);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, a.getWindow().getAttributes().screenBrightness, 0f);
        a.readerSettingsPopup.dismiss();
        drag(250);  // following the system: the drag does nothing
        assertEquals(101, a.brightness);
        assertTrue(a.isDefaultBrightness);
        menu();
        // After clicking cy, a 250-pixel downward drag from the centre takes the brightness from
        // 101 to 150.
        click(R.id.cy);
        a.readerSettingsPopup.dismiss();
        drag(250);
        assertEquals(150, a.brightness);
        assertFalse(a.isDefaultBrightness);
        assertEquals(150 / 255f, a.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    private void drag(float down) {
        drag(w / 2f, h / 2f, down);
    }

    private void drag(float x, float y, float down) {
        // A down, one MOVE straight down by the given number of pixels, then an up at that point.
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x, y + down);
        touch(MotionEvent.ACTION_UP, x, y + down);
    }

    @Test
    public void withoutWriteSettingsBrightnessAsksAndAppliesOnceGranted() throws Exception {
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // The WRITE_SETTINGS app-op is set to errored, so the brightness change has to ask for the
        // permission.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open();
        ShadowActivity shadow = shadowOf(a);
        while (shadow.getNextStartedActivityForResult() != null) ;  // the ask at open
        menu();
        click(R.id.d4);
        click(R.id.d0);
        ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
        // Request code 1; the brightness stays with the system until the result arrives.
        assertEquals(1, asked.requestCode);
        assertTrue(a.isDefaultBrightness);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Once the op is allowed, even a cancelled result applies the stored brightness to the
        // window.
        shadow.receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertFalse(a.isDefaultBrightness);
        assertEquals(a.brightness / 255f, a.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void longPressSelectsAndCopyReadAloudPinyinAndBackAct() throws Exception {
        // Chinese must be available, otherwise read-aloud shows a toast, as
        // readAloudToastsWhenSpeechIsUnavailable checks.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        open();
        shadowOf(a.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        press(3, 6);
        assertTrue(a.reader.copyMode);
        assertNotNull(a.reader.startHandleRect);
        tap(a.reader.pinyinButtonRect);
        // Pinyin with tone numbers appears in the progress label.
        assertEquals("shan1 lu4", a.progressLabel.getText().toString());
        tap(a.reader.readAloudButtonRect);
        assertEquals("山路", shadowOf(a.tts).getLastSpokenText());
        tap(a.reader.copyButtonRect);
        assertEquals("山路", clip());
        assertEquals(a.getString(R.string.ai), ShadowToast.getTextOfLatestToast());
        assertFalse(a.reader.copyMode);
        press(3, 6);
        // Back during a selection ends copy mode without finishing the activity.
        a.onBackPressed();
        assertFalse(a.reader.copyMode);
        assertFalse(a.isFinishing());
    }

    @Test
    public void longPressOnTheFirstLineSelectsItsCharacters() throws Exception {
        open();
        while (a.reader.lines.get(1) == null) tap(w / 2f, h - 100);  // to a page that starts with text, not a heading
        press(1, 2);
        tap(a.reader.copyButtonRect);
        assertEquals(line(0).substring(2, 4), clip());
    }

    @Test
    public void twoLineSelectionCopiesTheTextBetweenItsHandlesWithoutSpacing() throws Exception {
        open();
        press(3, 6);
        RectF end = a.reader.endHandleRect;
        // One line pitch: the text size plus the line gap.
        float down = a.reader.getTextSize() + a.reader.getLineGap();
        touch(MotionEvent.ACTION_DOWN, end.centerX(), end.centerY());
        touch(MotionEvent.ACTION_MOVE, end.centerX(), end.centerY() + down);
        touch(MotionEvent.ACTION_UP, end.centerX(), end.centerY() + down);
        tap(a.reader.copyButtonRect);
        // The copy joins lines[2] from column 6 with the first 8 characters of lines[3]. It must
        // appear verbatim in the source text, so nothing is inserted between the lines.
        assertEquals(line(2).substring(6) + line(3).substring(0, 8), clip());
        assertTrue(text.contains(clip()));
    }

    @Test
    public void handlesDraggedBelowTheLastLineOfAShortPageStopOnIt() throws Exception {
        book = TestStorage.book(root, "books/short.txt", "第1章 风起\n少年走在山路上。\n", "UTF-8");
        open();
        press(3, 1);
        // A drag longer than all the page's lines together, applied to each handle in turn.
        float down = a.reader.lines.size() * (a.reader.getTextSize() + a.reader.getLineGap());
        drag(a.reader.endHandleRect.centerX(), a.reader.endHandleRect.centerY(), down);
        drag(a.reader.startHandleRect.centerX(), a.reader.startHandleRect.centerY(), down);
        assertTrue(a.reader.copyMode);  // both on the last line, drawn
    }

    @Test
    public void readAloudToastsWhenSpeechIsUnavailable() throws Exception {
        for (int status : new int[]{TextToSpeech.ERROR, TextToSpeech.SUCCESS}) {  // engine failed; engine without Chinese
            ShadowToast.reset();
            open();
            // The init status is delivered by hand: first a failed engine, then an engine without
            // Chinese.
            shadowOf(a.tts).getOnInitListener().onInit(status);
            press(3, 6);
            tap(a.reader.readAloudButtonRect);
            assertEquals(a.getString(R.string.bq), ShadowToast.getTextOfLatestToast());
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void batteryScreenOnAndFirstReadHints() throws Exception {
        prefs().edit().putBoolean("if_first_time_read", true).commit();
        open();
        // With if_first_time_read set again, the guide shows and two confirmed dialogs then clear
        // both the guide and the preference.
        assertTrue(a.reader.guideVisible);
        menu();
        confirmDialog();
        assertEquals(a.getString(R.string.a8), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        confirmDialog();
        assertFalse(a.reader.guideVisible);
        assertFalse(prefs().getBoolean("if_first_time_read", true));
        menu();
        assertTrue(a.readerSettingsPopup.isShowing());

        // A crop of the bottom-right corner, 100 pixels tall, starting one margin plus one text
        // size in from the right edge.
        int left = w - a.reader.getMarginLeft() - a.reader.getTextSize();
        Bitmap battery = Bitmap.createBitmap(page(), left, h - 100, w - left, 100);
        // A broadcast with level 57 of 100 must change the pixels in that crop.
        a.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 57).putExtra("scale", 100));
        idle();
        assertFalse(battery.sameAs(Bitmap.createBitmap(page(), left, h - 100, w - left, 100)));

        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertNotEquals(0, a.getWindow().getAttributes().flags & keepOn);
        a.lastTouchTime -= 9 * 60 * 1000;  // eight idle minutes have passed when the screen comes back on
        // Pause and resume after the idle time clear the keep-screen-on flag; any touch sets it
        // again.
        controller.pause().resume();
        TestStorage.settle();
        assertEquals(0, a.getWindow().getAttributes().flags & keepOn);
        touch(MotionEvent.ACTION_DOWN, 5, 5);
        assertNotEquals(0, a.getWindow().getAttributes().flags & keepOn);
    }
}
