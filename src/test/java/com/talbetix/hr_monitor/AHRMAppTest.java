/*
 * Robolectric tests for starting the main screen and the help, about, exit and crash-report flows.
 * Each test gets an AHRMHost whose strap offers heart rate and is in range. Tests drive the main
 * looper through AHRMHost.idle and read dialogs and started intents from Robolectric shadows. The
 * crash test resets ACRA's static application before starting the app again, then polls for the
 * activities that ACRA starts.
 */
package com.talbetix.hr_monitor;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.talbetix.hr_monitor.activities.AHRMHelpActivity;
import com.talbetix.hr_monitor.activities.AHRMMainActivity;
import com.talbetix.hr_monitor.activities.AHRMScanActivity;

import org.acra.ACRA;
import org.acra.CrashReportDialog;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, help, about, exit, crash report. */
@RunWith(RobolectricTestRunner.class)
public class AHRMAppTest {

    @Before
    public void setUp() {
        // Clears FileProvider's cached roots and puts the strap in range before each test.
        new AHRMHost(true);
    }

    @Test
    public void startShowsTwoPanelsAndOffersPairingWithoutAStrap() {
        AHRMMainActivity main = AHRMHost.startMain().get();

        assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
        assertNotNull(main.findViewById(R.id.point_second));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.no_device), shadowOf(dialog).getMessage().toString());
        assertEquals(main.getString(R.string.pair), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A zero-second idle runs the tasks that the click posted.
        AHRMHost.idle(0);
        assertEquals(AHRMScanActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void helpShowsTheThreeTexts() {
        AHRMMainActivity main = AHRMHost.startMain().get();
        shadowOf(main).clickMenuItem(R.id.action_help);
        AHRMHelpActivity help = AHRMHost.follow(main, AHRMHelpActivity.class).get();

        assertTrue(AHRMHost.text(help, R.id.introductionTextView).contains("chest strap"));
        assertTrue(AHRMHost.text(help, R.id.cr10TextView).contains("CR10"));
        assertTrue(AHRMHost.text(help, R.id.helpTextView).contains("Pair"));
    }

    @Test
    public void aboutShowsNameVersionAndCode() {
        AHRMMainActivity main = AHRMHost.startMain().get();
        shadowOf(main).clickMenuItem(R.id.action_about);

        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.startsWith("HR Monitor 1.0 (1)\n\nMade by"));
    }

    @Test
    public void backAsksBeforeLeaving() {
        AHRMMainActivity main = AHRMHost.startMain().get();

        main.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AHRMHost.idle(0);
        assertFalse(main.isFinishing());

        main.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.exit_message), shadowOf(exit).getMessage().toString());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AHRMHost.idle(0);
        assertTrue(main.isFinishing());
    }

    @Test
    public void crashReportAsksThenMailsTheReport() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // The tests share one sandbox, where ACRA still holds an earlier test's application; a new
        // process starts without it, so the application starts again as it would there.
        ReflectionHelpers.setStaticField(ACRA.class, "mApplication", null);
        // Starting the application again sets ACRA up for this test's application.
        application.onCreate();
        // A handled exception is enough to make ACRA show its dialog, whose confirm button leads
        // to a mail send carrying the exception text.
        ACRA.getErrorReporter().handleException(new IllegalStateException("boom"));
        Intent dialogIntent = waitForStartedActivity(application);
        assertEquals(CrashReportDialog.class.getName(), dialogIntent.getComponent().getClassName());

        Robolectric.buildActivity(CrashReportDialog.class, dialogIntent).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AHRMHost.idle(0);

        Intent mail = waitForStartedActivity(application);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"reports@vendor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("boom"));
    }

    /**
     * Polls up to 100 times. Each round advances the looper clock by 100 ms and then also sleeps
     * 100 ms of real time. That gives about ten seconds of each before the test fails.
     */
    private static Intent waitForStartedActivity(Application application) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            // ACRA waits for its toast by the clock, which the main looper drives.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent intent = shadowOf(application).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no activity started");
    }
}
