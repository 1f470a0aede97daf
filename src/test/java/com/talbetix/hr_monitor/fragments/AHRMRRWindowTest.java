/*
 * Feeds RR intervals into one shared AHRMStrapData. It checks that two plots compute the same
 * square window on both axes: the live RR chart on the main pager's first page and the record
 * screen's RR plot. The record panel is hosted in a bare FragmentActivity so that its view exists.
 * The expected windows are 600 wide, move in steps of 200 and stay between 200 and 1800.
 */
package com.talbetix.hr_monitor.fragments;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.androidplot.xy.XYPlot;
import com.talbetix.hr_monitor.AHRMHost;
import com.talbetix.hr_monitor.R;
import com.talbetix.hr_monitor.activities.AHRMMainActivity;
import com.talbetix.hr_monitor.model.AHRMStrapData;
import com.talbetix.hr_monitor.model.AHRMStrapZones;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AHRMRRWindowTest {

    private final AHRMStrapData data = new AHRMStrapData();
    private AHRMFirstFragment livePanel;
    private AHRMRecordRRFragment recordPanel;
    private AHRMStrapZones zones;

    /** Adds RR intervals in ms and checks the window both RR plots then show. */
    private void addAndExpect(int windowMin, int windowMax, int... intervals) {
        for (int ms : intervals) {
            // Intervals travel in units of 1/1024 s, so ms times 1.024 is rounded up: 900 ms gives
            // 921.6, hence 922, sent low byte first as 154 and then 3.
            int units = (int) Math.ceil(ms * 1.024);
            data.decodeHRMeasurementPackage(new byte[]{0x10, 60, (byte) units, (byte) (units >> 8)});
        }
        livePanel.updateData(data, zones);
        recordPanel.updateData(data);
        // The record panel's root view is itself the plot.
        for (XYPlot plot : new XYPlot[]{livePanel.getView().findViewById(R.id.rrChart), (XYPlot) recordPanel.getView()}) {
            // Bounds are computed from the series directly rather than after a draw.
            plot.calculateMinMaxVals();
            assertEquals(windowMin, plot.getCalculatedMinX().intValue());
            assertEquals(windowMax, plot.getCalculatedMaxX().intValue());
            assertEquals(windowMin, plot.getCalculatedMinY().intValue());
            assertEquals(windowMax, plot.getCalculatedMaxY().intValue());
        }
    }

    @Test
    public void theWindowFollowsTheNewestIntervalInStepsOf200Within200To1800() {
        new AHRMHost(true);
        AHRMMainActivity main = AHRMHost.startMain().get();
        zones = new AHRMStrapZones(main);
        livePanel = (AHRMFirstFragment) ((AHRMMainPagerAdapter) ((ViewPager) main.findViewById(R.id.pager)).getAdapter()).getItem(0);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        recordPanel = new AHRMRecordRRFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, recordPanel).commitNow();

        // 900 sits in the middle of the window from 600 to 1200.
        addAndExpect(600, 1200, 900);
        // Above the window while the newest is low: it stays.
        addAndExpect(600, 1200, 1300, 700);
        // 1350 moves the window up by 200, to 800 through 1400.
        addAndExpect(800, 1400, 1350);
        addAndExpect(600, 1200, 650);
        // 150 would put the window's lower edge below 200, so the window is held at 200 to 800.
        addAndExpect(200, 800, 150);
        // The window tops out at 1800 even though 1950 lies above it.
        addAndExpect(1200, 1800, 1900, 1950);
    }
}
