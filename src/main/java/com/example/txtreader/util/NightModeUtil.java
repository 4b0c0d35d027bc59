package com.example.txtreader.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

/**
 * Decides day or night from the "reader_settings" preferences, so every screen gets the same
 * answer.
 */
public class NightModeUtil {

    /**
     * A manual choice (time_mode 2 night, 1 day) holds on the day of the month it was made on.
     * Otherwise, with auto_day_night_switch on, 22:00 to 6:00 is night; with it off, the last
     * manual choice holds.
     */
    public static boolean isNightMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("reader_settings", Context.MODE_PRIVATE);
        int timeMode = prefs.getInt("time_mode", 0);
        Calendar now = Calendar.getInstance();
        if (timeMode != 0 && prefs.getInt("last_time_mode_change_date", -1) == now.get(Calendar.DAY_OF_MONTH)) {
            return timeMode == 2;
        }
        if (prefs.getBoolean("auto_day_night_switch", true)) {
            int hour = now.get(Calendar.HOUR_OF_DAY);
            return hour >= 22 || hour < 6;
        }
        return timeMode == 2;
    }
}
