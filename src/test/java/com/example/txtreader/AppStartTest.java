/*
 * A Robolectric test of app start-up. It mounts a temporary folder as external storage through
 * TestStorage. It then checks the application class and that the launcher intent resolves to
 * MainActivity. Last, it checks that the main screen comes up with its views in place.
 */
package com.example.txtreader;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Test
    public void launcherActivityShowsLibraryScreen() throws Exception {
        TestStorage.mount(storage.getRoot());
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // setup() takes the activity through create, start, resume and visible, so the checks
        // below see the state right after launch.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // These five views must be visible at once, while ck, the NavigationView, only has to
        // exist.
        for (int id : new int[]{R.id.c7, R.id.cf, R.id.cg, R.id.cj, R.id.dc}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertTrue(activity.findViewById(R.id.ck) != null);
    }
}
