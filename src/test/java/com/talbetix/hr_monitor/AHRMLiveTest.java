/*
 * Checks that heart-rate packets from a stored, paired strap fill the live panel, the RR chart and
 * the ongoing notification. It also checks that the screen shows new rates after it is recreated.
 */
package com.talbetix.hr_monitor;

import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.widget.FrameLayout;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.talbetix.hr_monitor.activities.AHRMMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.talbetix.hr_monitor.AHRMHost.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Live panel and notification. */
@RunWith(RobolectricTestRunner.class)
public class AHRMLiveTest {

    @Test
    public void heartRatePacketsFillThePanelAndTheNotification() {
        AHRMHost host = new AHRMHost(true);
        host.storePairedStrap();
        // RR intervals 1000, 799, 1000, 799, 1000 and 587 ms; max HR 204 by default.
        host.strap.setHeartRates(60, 75, 60, 75, 60, 102);
        ActivityController<AHRMMainActivity> controller = AHRMHost.startMain();
        AHRMMainActivity main = controller.get();
        // Five seconds of looper clock let the strap deliver its packets.
        AHRMHost.idle(5);

        assertEquals("102", text(main, R.id.statistic_bpm_1));
        assertEquals("50 %", text(main, R.id.statistic_percentage_1));
        assertEquals("\u0394RR = 254 ms", text(main, R.id.statistic_rr_1));
        assertEquals("Battery 87 %", text(main, R.id.battery_level));
        XYPlot plot = main.findViewById(R.id.rrChart);
        XYSeries points = plot.getSeriesSet().iterator().next();
        // Six points for six rates. The sixth pairs the last two intervals, 1000 ms on x and 587
        // ms on y.
        assertEquals(6, points.size());
        assertEquals(1000, points.getX(5).intValue());
        assertEquals(587, points.getY(5).intValue());

        Notification notification = shadowOf(main.getSystemService(NotificationManager.class)).getNotification(966996);
        // The notification's RemoteViews are inflated so their text views can be read like the
        // panel's.
        View content = notification.contentView.apply(main, new FrameLayout(main));
        assertEquals("102", text(content, R.id.notifyTextView));
        assertEquals("50 %", text(content, R.id.notifyPercentageTextView));

        // Recreated, as on a rotation, the screen shows the rates in its restored panels.
        host.strap.setHeartRates(90);
        // Only the rate changes before recreation, so reading 90 shows the new activity is
        // receiving packets.
        controller.recreate();
        AHRMHost.idle(5);
        assertEquals("90", text(controller.get(), R.id.statistic_bpm_1));
    }
}
