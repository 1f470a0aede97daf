package com.talbetix.hr_monitor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;

import com.talbetix.hr_monitor.activities.AHRMMainActivity;
import com.talbetix.hr_monitor.activities.AHRMRecordActivity;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** A recording as a user makes it: Start on the records panel, ticks, Stop and its confirmation. */
public class AHRMSession {

    /** Start on the records panel; the main screen goes to the background. */
    public static ActivityController<AHRMRecordActivity> start(ActivityController<AHRMMainActivity> main) {
        main.get().findViewById(R.id.startButton).performClick();
        ActivityController<AHRMRecordActivity> record = AHRMHost.follow(main.get(), AHRMRecordActivity.class);
        main.pause().stop();
        return record;
    }

    /** The record screen's timer runs on the wall clock, the strap on the main looper's. */
    public static void tick(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds; i++) {
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** A whole recording of the given seconds, closed, back on the main screen. */
    public static void record(ActivityController<AHRMMainActivity> main, int seconds) throws InterruptedException {
        ActivityController<AHRMRecordActivity> record = start(main);
        tick(seconds);
        stop(record.get());
        record.get().findViewById(R.id.finishButton).performClick();
        record.pause().stop().destroy();
        main.restart().resume();
        AHRMHost.idle(0);
    }

    /** Stop, confirmed, then waits for the files and the record to be written. */
    public static void stop(AHRMRecordActivity record) throws InterruptedException {
        Button stop = record.findViewById(R.id.finishButton);
        stop.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String close = record.getString(R.string.close);
        for (int i = 0; i < 300 && !close.contentEquals(stop.getText()); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
