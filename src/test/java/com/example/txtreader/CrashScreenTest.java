/*
 * This test checks the crash handling of the CustomActivityOnCrash library. An uncaught
 * main-thread exception, given to the default handler present after the app starts, must start
 * DefaultErrorActivity and finish the current screen. The error screen must also show the launcher
 * icon. The library's killCurrentProcess is shadowed to do nothing. The default handler is cleared
 * before the class and put back after it, so only the app's own handler is exercised and later
 * tests get theirs back.
 */
package com.example.txtreader;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;
import cat.ereza.customactivityoncrash.activity.DefaultErrorActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CrashScreenTest.ProcessEnd.class)
public class CrashScreenTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    /**
     * This holds the handler found before the class ran, for restore() to put back.
     */
    private static Thread.UncaughtExceptionHandler before;

    /** On a device the crashed process ends here; the test's JVM has to live on. */
    @Implements(CustomActivityOnCrash.class)
    public static class ProcessEnd {
        @Implementation
        protected static void killCurrentProcess() {
        }
    }

    /** A new process starts without the app's handler (an earlier test in this JVM installed its own). */
    @BeforeClass
    public static void newProcess() {
        before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @AfterClass
    public static void restore() {
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    @Test
    public void uncaughtMainThreadExceptionOpensTheErrorActivityWithTheLauncherIcon() {
        TestStorage.mount(storage.getRoot());
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The handler is called directly with the main looper's thread instead of by throwing, so
        // the test thread keeps running.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(),
                new IllegalStateException("crash"));
        // The error screen is started from the application context, so the next started activity
        // is read from the application's shadow.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DefaultErrorActivity.class.getName(), next.getComponent().getClassName());
        // Besides the error screen starting, the activity that was showing must be finishing.
        assertTrue(main.isFinishing());
        Activity error = Robolectric.buildActivity(DefaultErrorActivity.class, next).setup().get();
        ImageView image = error.findViewById(cat.ereza.customactivityoncrash.R.id.customactivityoncrash_error_activity_image);
        // The error image must be created from R.mipmap.ic_launcher, the app's launcher icon.
        assertEquals(R.mipmap.ic_launcher, shadowOf(image.getDrawable()).getCreatedFromResId());
    }
}
