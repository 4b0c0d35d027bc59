package com.example.txtreader.ui;

import android.app.Activity;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.view.WindowManager;

import com.example.txtreader.R;
import com.example.txtreader.util.NightModeUtil;

/**
 * Status bar colour; it can be set from API 21 and is left alone below.
 */
public class ActivityHelper {

    public static void setStatusBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    /**
     * The status bar colour of the current mode: R.color.au at night, R.color.w by day.
     */
    public static void setStatusBarDefault(Activity activity) {
        setStatusBarColor(activity, ContextCompat.getColor(activity,
                NightModeUtil.isNightMode(activity) ? R.color.au : R.color.w));
    }
}
