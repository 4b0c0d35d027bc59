/*
 * Sets the reader_settings preferences and checks NightModeUtil.isNightMode against the real
 * clock, where 22:00 to 6:00 counts as night. From the expectations, time_mode 1 means day and 2
 * means night. A manual choice applies on the day it was stored. On any other day the clock
 * decides if auto switching is on, and the choice stays if it is off.
 */
package com.example.txtreader.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class NightModeUtilTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("reader_settings", Context.MODE_PRIVATE);
    // Expectations follow the real clock: 22:00 to 6:00 is night; each manual choice is the opposite.
    private final Calendar now = Calendar.getInstance();
    private final boolean clockNight = now.get(Calendar.HOUR_OF_DAY) >= 22 || now.get(Calendar.HOUR_OF_DAY) < 6;
    private final int today = now.get(Calendar.DAY_OF_MONTH);

    /**
     * commit() writes synchronously, so isNightMode reads the new values.
     */
    private boolean nightWith(int timeMode, int day, boolean auto) {
        prefs.edit().putInt("time_mode", timeMode).putInt("last_time_mode_change_date", day)
                .putBoolean("auto_day_night_switch", auto).commit();
        return NightModeUtil.isNightMode(app);
    }

    @Test
    public void manualChoiceHoldsOnItsDayThenAutoDecidesByClockOrKeepsIt() {
        int againstClock = clockNight ? 1 : 2;
        assertEquals(!clockNight, nightWith(againstClock, today, true));
        assertEquals(!clockNight, nightWith(againstClock, today, false));
        // Gives a day in 1..28 that always differs from today: 28 maps to 1, 31 to 4, and any
        // other day d to d+1.
        int anotherDay = today % 28 + 1;
        assertEquals(clockNight, nightWith(againstClock, anotherDay, true));
        assertEquals(!clockNight, nightWith(againstClock, anotherDay, false));
    }

    @Test
    public void withoutManualChoiceClockDecidesOnlyWhenAutoIsOn() {
        // With nothing stored, the result follows the clock.
        assertEquals(clockNight, NightModeUtil.isNightMode(app));
        // With no manual mode, an impossible date and auto off, the result is day.
        assertEquals(false, nightWith(0, -1, false));
    }
}
