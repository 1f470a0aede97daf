/*
 * Prepares the process at start-up: crash reporting for debug builds, and the shared context
 * holder that other code reads through AHRMApplicationContextSingleton.
 */
package com.talbetix.hr_monitor.app;

import android.app.Application;

import com.talbetix.hr_monitor.BuildConfig;
import com.talbetix.hr_monitor.R;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reports are offered in a dialog with these texts and carry only the listed fields: version
 * code and name, Android version, package, report id, build data and stack trace.
 */
@ReportsCrashes(resToastText = R.string.crash_toast_text, mailTo = "reports@vendor.example",
        mode = ReportingInteractionMode.DIALOG,
        resDialogText = R.string.crash_dialog_text,
        resDialogIcon = 0,
        resDialogTitle = R.string.crash_dialog_title,
        resDialogOkToast = R.string.crash_dialog_ok_toast,

        formKey = "",
        customReportContent = {
                ReportField.APP_VERSION_CODE,
                ReportField.APP_VERSION_NAME,
                ReportField.ANDROID_VERSION,
                ReportField.PACKAGE_NAME,
                ReportField.REPORT_ID,
                ReportField.BUILD,
                ReportField.STACK_TRACE
        })
public class AHRMApplication extends Application {

    /** The signature permission the app's receivers require of a sender, so no other app reaches them. */
    public static final String BROADCAST_PERMISSION = "com.talbetix.hr_monitor.permission.BROADCAST";

    @Override
    public void onCreate() {
        super.onCreate();
        // ACRA starts only when the build type is "debug", so other builds send no crash reports
        // through it.
        if (BuildConfig.BUILD_TYPE.equals("debug")) {
            ACRA.init(this);
        }
        // Stores this Application as the shared context; before this runs, the singleton's
        // getApplicationContext returns null.
        AHRMApplicationContextSingleton.getInstance().initialize(this);
    }

}
