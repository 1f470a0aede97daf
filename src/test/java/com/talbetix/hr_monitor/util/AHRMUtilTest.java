/*
 * Checks AHRMUtil's time formatting and rounding to a multiple, and that AHRMLocale keeps only
 * Ukrainian and Russian device locales, falling back to English.
 */
package com.talbetix.hr_monitor.util;

import org.junit.Test;

import java.util.Locale;

import static org.junit.Assert.assertEquals;

public class AHRMUtilTest {

    @Test
    public void secondsFormatAsHoursMinutesSecondsWithoutWrapping() {
        assertEquals("00:00:59", AHRMUtil.secondsToTimeFormat(59));
        assertEquals("01:01:01", AHRMUtil.secondsToTimeFormat(3661));
        // 90061 s is 25 h 1 min 1 s; hours do not wrap at 24.
        assertEquals("25:01:01", AHRMUtil.secondsToTimeFormat(90061));
    }

    @Test
    public void commonMultipleRoundsToTheNearestWithTiesUp() {
        assertEquals(20, AHRMUtil.commonMultiple(20, 10));
        // 17 / 5 = 3.4 rounds down to 15, 18 / 5 = 3.6 up to 20, 6 / 4 = 1.5 ties up to 8, and a
        // multiple of 0 gives 0.
        assertEquals(15, AHRMUtil.commonMultiple(17, 5));
        assertEquals(20, AHRMUtil.commonMultiple(18, 5));
        assertEquals(8, AHRMUtil.commonMultiple(6, 4));
        assertEquals(0, AHRMUtil.commonMultiple(7, 0));
    }

    @Test
    public void onlyUkrainianAndRussianKeepTheDeviceLocale() {
        Locale device = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("uk", "UA"));
            assertEquals(new Locale("uk", "UA"), AHRMLocale.getDefault());
            Locale.setDefault(new Locale("ru"));
            assertEquals(new Locale("ru"), AHRMLocale.getDefault());
            Locale.setDefault(Locale.GERMANY);
            assertEquals(Locale.ENGLISH, AHRMLocale.getDefault());
        } finally {
            Locale.setDefault(device);
        }
    }
}
