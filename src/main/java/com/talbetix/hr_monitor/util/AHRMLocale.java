/*
 * Picks the formatting locale: the device default when its language is Ukrainian or Russian,
 * otherwise English.
 */
package com.talbetix.hr_monitor.util;

import java.util.Locale;

public class AHRMLocale {
    public static Locale getDefault()
    {
        Locale defaultLocale = Locale.getDefault();
        if ( defaultLocale.getLanguage().equals(new Locale("uk").getLanguage()) )
            return Locale.getDefault();
        if ( defaultLocale.getLanguage().equals(new Locale("ru").getLanguage()) )
            return Locale.getDefault();

        return Locale.ENGLISH;
    }
}
