/*
 * Static helpers used across the app: time constants, dp-to-pixel conversion, version and about
 * text built from the package info, a seconds-to-clock formatter, rounding to a multiple, and
 * device name and ID lookup. The methods keep no state. aboutInfo takes its context from the
 * application context singleton, while the version and ID methods use the caller's context.
 */
package com.talbetix.hr_monitor.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;

import com.talbetix.hr_monitor.R;
import com.talbetix.hr_monitor.app.AHRMApplicationContextSingleton;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AHRMUtil {

    public static final long ONE_DAY = 86400000;
    public static final long ONE_WEEK = ONE_DAY * 7;
    /**
     * A month here is four weeks, or 28 days, not a calendar month.
     */
    public static final long ONE_MONTH = ONE_WEEK * 4;
    public static final int DAYS_IN_WEEK = 7;

    // Convert dp to pixels.
    public static int dpToPx(int dp){return (int) (dp * Resources.getSystem().getDisplayMetrics().density);}

    // Generate about information
    public static String aboutInfo()
    {
        Context context = AHRMApplicationContextSingleton.getInstance().getApplicationContext();
        // Without an application context no resources can be read, so the text is empty.
        if (context == null)
            return "";

        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package info cannot be read, only the app name is shown.
            return  context.getString(R.string.app_name);
        }

        if(packageInfo == null)
            return context.getString(R.string.app_name);

        return context.getString(R.string.app_name) +
                " " +
                packageInfo.versionName +
                " (" +
                packageInfo.versionCode +
                ")\n\n" +
                context.getString(R.string.about_manufacture);
    }

    // Convert duration in seconds to time format in hours, minutes and seconds
    public static String secondsToTimeFormat (int seconds) {

        // The long literal keeps the product in long, so large second counts do not overflow int.
        long ms = seconds * 1000L;

        // Minutes and seconds are what remains after whole hours and minutes: 3725 s gives 1 h, 62
        // - 60 = 2 min and 3725 - 3720 = 5 s, so "01:02:05". Hours do not wrap at 24.
        return String.format(AHRMLocale.getDefault(), "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(ms),
                TimeUnit.MILLISECONDS.toMinutes(ms) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(ms)),
                TimeUnit.MILLISECONDS.toSeconds(ms) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ms)));

    }

    // Get the closer number divisible by multiple
    public static int commonMultiple (int number, int multiple) {
        // A zero multiple returns 0 instead of dividing by zero.
        if (multiple == 0)
            return 0;

        int remainder = number % multiple;
        if (remainder == 0)
            return number;

        int tmp = number - remainder;

        // Rounds to the nearest multiple, and an exact half goes up. With 17 and 5 the remainder
        // is 2, below 2.5, so the result is 15. With 18 the remainder is 3, so it is 20. With 6
        // and 4 the remainder is 2, not below 2.0, so it is 8.
        return (remainder < multiple / 2.0)? tmp : tmp + multiple;
    }

    // Gets the name of device
    public static String getPhoneName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String version = Build.VERSION.RELEASE;
        // The match is case-sensitive; when the model already begins with the manufacturer, the
        // manufacturer is not repeated.
        if (model.startsWith(manufacturer)) {
            return capitalize(model) + " Android " + version;
        } else {
            return capitalize(manufacturer) + " " + model + " Android " + version;
        }
    }

    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    // Gets a unique Android device ID
    @SuppressLint("HardwareIds")
    public static String getPhoneId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID).toUpperCase();
    }

    // Gets the user application version
    public static String getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return context.getResources().getString(R.string.app_name) +
                    " " + info.versionName + " code " + info.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            // The failure is logged under the context's class name, and an empty string is
            // returned.
            Logger.getLogger(context.getClass().getName()).log(Level.SEVERE, null, ex);
            return "";
        }
    }

}
