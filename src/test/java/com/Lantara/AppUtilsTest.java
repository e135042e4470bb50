/*
 * Checks AppUtils helpers that need no server. These cover numeric comparison of version and
 * timestamp strings, day counts against today, moving night times to morning, and telling dark
 * colors from light ones.
 */
package com.Lantara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    @Test
    public void isNewerComparesVersionsAndDatesByNumber() {
        // Compared part by part as numbers, 1.10 is newer than 1.9 even though it sorts lower as
        // text. An extra part makes 1.0.1 newer than 1.0.
        assertTrue(AppUtils.isNewer("1.9", "1.10"));
        assertTrue(AppUtils.isNewer("1.0", "1.0.1"));
        assertFalse(AppUtils.isNewer("1.10", "1.9"));
        assertFalse(AppUtils.isNewer("1.0", "1.0"));
        assertTrue(AppUtils.isNewer("20261130183000", "20261201090000"));
        assertFalse(AppUtils.isNewer("20261201090000", "20261130183000"));
    }

    @Test
    public void datesCountWholeDaysFromToday() {
        Calendar cal = Calendar.getInstance();
        assertEquals(new java.text.SimpleDateFormat("yyyyMMdd").format(cal.getTime()), AppUtils.today());
        assertEquals(0, AppUtils.daysSince(AppUtils.today()));
        cal.add(Calendar.DAY_OF_MONTH, -7);
        // Seven calendar days back must count as exactly 7, in the same yyyyMMdd form that today
        // returns.
        assertEquals(7, AppUtils.daysSince(new java.text.SimpleDateFormat("yyyyMMdd").format(cal.getTime())));
    }

    private static long at(int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        // Every time lies on one fixed day with seconds and milliseconds zeroed, so expected and
        // returned values compare exactly.
        cal.set(2026, Calendar.DECEMBER, 16, hour, minute, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    @Test
    public void quietHoursMoveNightTimesToEightInTheMorning() {
        assertEquals(at(8, 0), AppUtils.adjustForQuietHours(at(8, 0)));
        assertEquals(at(20, 59), AppUtils.adjustForQuietHours(at(20, 59)));
        assertEquals(at(8, 0), AppUtils.adjustForQuietHours(at(3, 30)));
        // 20:59 is kept, but 21:00 moves to 08:00 the next day, while 03:30 moves to 08:00 the
        // same day.
        assertEquals(at(8, 0) + 24 * 3600 * 1000L, AppUtils.adjustForQuietHours(at(21, 0)));
    }

    @Test
    public void darkColorsAndNonColors() {
        assertTrue(AppUtils.isDarkColor("#222222"));
        assertTrue(AppUtils.isDarkColor("#0000ff"));
        assertFalse(AppUtils.isDarkColor("#ffffff"));
        assertFalse(AppUtils.isDarkColor("#ffcc00"));
        // A value that is not a color is reported as not dark.
        assertFalse(AppUtils.isDarkColor("default"));
    }
}
