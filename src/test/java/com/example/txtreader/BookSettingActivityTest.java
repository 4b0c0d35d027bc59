/*
 * Robolectric tests of the settings screen and of what its settings do on other screens, through
 * the "reader_settings" preferences of the application context. The first test opens the settings
 * from the drawer, flips its three switches and checks the images, the stored values and the
 * toolbar arrow. The second forces day or night through time_mode and checks five screens. It
 * checks colorPrimary, the status bar and the import dialog theme. The third lays out a
 * three-chapter book at a fixed size and checks tap zones, hint tint and page turns.
 */
package com.example.txtreader;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookSettingActivityTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("reader_settings", Context.MODE_PRIVATE);

    /** 1 for each switch that shows the on image bm, 0 for the off image bl. */
    private static String shown(Activity settings) {
        String shown = "";
        for (int id : new int[]{R.id.cr, R.id.cs, R.id.ct}) {
            int res = shadowOf(((ImageView) settings.findViewById(id)).getDrawable()).getCreatedFromResId();
            shown += res == R.drawable.bm ? "1" : res == R.drawable.bl ? "0" : "?";
        }
        return shown;
    }

    private Intent readIntent() throws Exception {
        // Writes a.txt with TestStorage.chapters(3, 40) as UTF-8 into newly mounted storage. It
        // returns a VIEW intent with the file's URI, aimed at ReadActivity.
        Uri book = Uri.fromFile(TestStorage.book(TestStorage.mount(storage.getRoot()), "a.txt", TestStorage.chapters(3, 40), "UTF-8"));
        return new Intent(Intent.ACTION_VIEW, book).setClass(app, ReadActivity.class);
    }

    @Test
    public void drawerOpensSettingsWhoseSwitchesShowToggleAndSaveAndArrowCloses() {
        TestStorage.mount(storage.getRoot());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.ck)).getMenu().performIdentifierAction(R.id.ek, 0);
        // The drawer item ek starts BookSettingActivity, and Robolectric does not launch it, so
        // its intent is taken from the shadow and built by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        BookSettingActivity settings = Robolectric.buildActivity(BookSettingActivity.class, intent).setup().get();
        // The defaults before any click are animation on, auto day/night on and the third switch
        // (page_way) off.
        assertEquals("110", shown(settings));
        for (int id : new int[]{R.id.cr, R.id.cs, R.id.ct}) settings.findViewById(id).performClick();
        assertEquals("001", shown(settings));
        // Each click writes through at once: cr turns page_anim_switch off, cs turns
        // auto_day_night_switch off and ct sets page_way to 1, matching "001".
        assertEquals("false false 1", prefs.getBoolean("page_anim_switch", true) + " "
                + prefs.getBoolean("auto_day_night_switch", true) + " " + prefs.getInt("page_way", 0));

        // A fresh instance must read the stored values back, so the images hold after the screen
        // is recreated.
        BookSettingActivity again = Robolectric.buildActivity(BookSettingActivity.class, intent).setup().get();
        assertEquals("001", shown(again));
        ViewGroup toolbar = again.findViewById(R.id.c7);
        // Each ImageButton child of toolbar c7 is clicked, the navigation arrow among them, and
        // the screen must then be finishing.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(again.isFinishing());
    }

    @Test
    public void everyScreenOpensInTheThemeAndStatusBarOfTheModeWithMatchingDialogs() throws Exception {
        Intent read = readIntent();
        for (boolean night : new boolean[]{true, false}) {
            // A manual time_mode dated with today's day of the month makes NightModeUtil return
            // that choice at any hour, so the test does not depend on the clock.
            prefs.edit().putInt("time_mode", night ? 2 : 1)
                    .putInt("last_time_mode_change_date", Calendar.getInstance().get(Calendar.DAY_OF_MONTH)).commit();
            // The expected primary colour comes from style dr at night and dq by day.
            int primary = app.obtainStyledAttributes(night ? R.style.dr : R.style.dq, new int[]{R.attr.colorPrimary}).getColor(0, 0);
            // This is the same colour pair that ActivityHelper.setStatusBarDefault picks.
            int bar = ContextCompat.getColor(app, night ? R.color.au : R.color.w);
            for (Intent intent : new Intent[]{new Intent(app, MainActivity.class), new Intent(app, SearchTxtActivity.class),
                    new Intent(app, FileSelectActivity.class), new Intent(app, BookSettingActivity.class), read}) {
                // The class comes from each intent, so the read intent, built with setClass, runs
                // through the same loop.
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                Activity screen = Robolectric.buildActivity(type, intent).setup().get();
                TestStorage.settle();
                // The fallback here is 1 while the expected lookup uses 0, so a missing attribute
                // on either side fails instead of matching.
                assertEquals(type.getName(), primary, screen.obtainStyledAttributes(new int[]{R.attr.colorPrimary}).getColor(0, 1));
                // By day the reader's status bar takes the page colour.
                if (night || type != ReadActivity.class) assertEquals(type.getName(), bar, screen.getWindow().getStatusBarColor());
                if (type == MainActivity.class) {
                    // cf opens a dialog on MainActivity, whose context theme must be the Holo
                    // dialog of the mode, read through getThemeResId.
                    screen.findViewById(R.id.cf).performClick();
                    assertEquals(night ? android.R.style.Theme_Holo_Dialog_NoActionBar : android.R.style.Theme_Holo_Light_Dialog_NoActionBar,
                            (int) ReflectionHelpers.callInstanceMethod(ShadowDialog.getLatestDialog().getContext(), "getThemeResId"));
                }
            }
        }
    }

    /**
     * A down and then an up 50 ms later at one point make a tap; both go to the view itself, so x
     * and y are in the view's coordinates.
     */
    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Native graphics give real pixels, and the qualifier fixes a 360x640 dp screen at xhdpi, that
     * is 720x1280 px, so the zone points are repeatable.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void pageWayPicksTapZonesAndHintZonesAndAnimationOffTurnsWithoutSlide() throws Exception {
        Intent read = readIntent();
        BookSettingActivity settings = Robolectric.buildActivity(BookSettingActivity.class).setup().get();
        settings.findViewById(R.id.cr).performClick();  // page animation off
        // Pass 0 keeps page_way 0, and pass 1 first clicks ct, giving page_way 1; the animation
        // stays off in both passes.
        for (int way = 0; way < 2; way++) {
            if (way == 1) settings.findViewById(R.id.ct).performClick();
            prefs.edit().remove("if_first_time_read").commit();  // a first read: the hint shows
            ReadActivity reader = Robolectric.buildActivity(ReadActivity.class, read).setup().get();
            TestStorage.settle();
            ViewGroup lay = reader.findViewById(R.id.cd);
            int w = lay.getWidth(), h = lay.getHeight();
            // The bitmap of cl is the rendered first page with the first-read hint drawn over it.
            Bitmap page = ((BitmapDrawable) ((ImageView) reader.findViewById(R.id.cl)).getDrawable()).getBitmap();
            int clear = page.getPixel(2, h / 4);  // in the margin: upper left is never tinted
            // With way 0 only the lower-left margin differs from the clear sample, and with way 1
            // only the upper-right one.
            assertEquals(way == 0, page.getPixel(2, h * 3 / 4) != clear);
            assertEquals(way == 1, page.getPixel(w - 2, h / 4) != clear);

            tap(lay, w / 2f, h / 2f);  // the hint's two dialogs
            // Each dialog is confirmed and then settled, so the second one exists before
            // getLatestDialog is read again.
            for (int i = 0; i < 2; i++) {
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                TestStorage.settle();
            }
            int children = lay.getChildCount();
            // The forward zone is the lower left for way 0 and the upper right for way 1, and the
            // page start must move past 0.
            tap(lay, way == 1 ? w * 3 / 4f : w / 4f, way == 1 ? h / 4f : h * 3 / 4f);
            assertTrue(reader.reader.getPageStart() > 0);
            assertEquals(children, lay.getChildCount());  // no sliding page left over
            // The opposite zone turns back, which returns the page start to 0 at the top of the
            // book.
            tap(lay, way == 1 ? w / 4f : w * 3 / 4f, way == 1 ? h * 3 / 4f : h / 4f);
            assertEquals(0, reader.reader.getPageStart());
        }
    }
}
