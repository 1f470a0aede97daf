/*
 * Exercises the records list on the main screen, the record detail screen and deletion, using two
 * sessions recorded through AHRMSession with a fake strap. Stored records keep saving order,
 * oldest at index 0, while the screen list shows newest first, so rows are matched to records by
 * their min and max rates. The detail screen is checked for its units, its chart, its share intent
 * and its delete action, and then the other record is deleted by a long press. Each delete must
 * remove all three files of a record as well as its stored entry. The receiver for file deletion
 * must be registered once, under a signature-level permission.
 */
package com.talbetix.hr_monitor;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.androidplot.xy.XYPlot;
import com.talbetix.hr_monitor.activities.AHRMMainActivity;
import com.talbetix.hr_monitor.activities.AHRMRecordDetailActivity;
import com.talbetix.hr_monitor.app.AHRMApplication;
import com.talbetix.hr_monitor.model.AHRMRecord;
import com.talbetix.hr_monitor.model.AHRMRecords;
import com.talbetix.hr_monitor.model.AHRMUnit;
import com.talbetix.hr_monitor.storage.AHRMDataStorage;
import com.talbetix.hr_monitor.storage.AHRMFilesStorage;
import com.talbetix.hr_monitor.views.AHRMPlotZonesView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static com.talbetix.hr_monitor.AHRMHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Records list, record detail, delete by long press. */
@RunWith(RobolectricTestRunner.class)
public class AHRMRecordsTest {

    /**
     * Presses the positive button of the latest dialog, cast to the support AlertDialog these
     * screens show. It then idles the main looper so the work the click posts has run before the
     * caller asserts.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AHRMHost.idle(0);
    }

    /** The pixels that the screen shows under the chart's zone overlay. */
    private static int[] underZones(AHRMRecordDetailActivity detail) {
        ViewGroup chart = detail.findViewById(R.id.view_chart);
        // The zone overlay is expected as the chart's last child, the one drawn on top of the
        // plot.
        View zones = chart.getChildAt(chart.getChildCount() - 1);
        assertTrue(zones instanceof AHRMPlotZonesView);
        int[] at = new int[2];
        zones.getLocationInWindow(at);
        int[] pixels = new int[zones.getWidth() * zones.getHeight()];

        // The whole screen is drawn into a bitmap, and the rectangle under the overlay is copied
        // out row by row with the overlay's width as stride.
        AHRMHost.draw(detail).getPixels(pixels, 0, zones.getWidth(), at[0], at[1], zones.getWidth(), zones.getHeight());
        return pixels;
    }

    @Test
    public void recordsAreListedNewestFirstOpenedSharedAndDeleted() throws Exception {
        AHRMHost host = new AHRMHost(true);
        host.storePairedStrap();
        ActivityController<AHRMMainActivity> mainController = AHRMHost.startMain();
        AHRMMainActivity main = mainController.get();
        // The first session starts without skin contact: its first reading is 0.
        host.strap.setHeartRates(0, 90, 100);
        // Three ticks each, so both durations stay under ten seconds.
        AHRMSession.record(mainController, 3);
        host.strap.setHeartRates(130, 140);
        AHRMSession.record(mainController, 3);
        List<AHRMRecord> stored = ((AHRMRecords) AHRMDataStorage.restoreData(AHRMDataStorage.RECORDS_KEY)).getRecords();
        AHRMRecord older = stored.get(0);
        // Stored in saving order: index 0 is the first session and index 1 the second.
        AHRMRecord newer = stored.get(1);

        ListView list = main.findViewById(R.id.recordsList);
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        // Row 0 shows the newer session's 130 and 140.
        assertEquals("130", text(first, R.id.minTextView));
        assertEquals("140", text(first, R.id.maxTextView));
        assertTrue(text(first, R.id.durationTextView).startsWith("00:00:0"));
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("90", text(second, R.id.minTextView));
        assertEquals("100", text(second, R.id.maxTextView));

        // Row 1 is the older session, since the list shows newest first.
        list.performItemClick(null, 1, 1);
        AHRMRecordDetailActivity detail = AHRMHost.follow(main, AHRMRecordDetailActivity.class).get();
        ListView units = detail.findViewById(R.id.unitListView);
        // Unit 0 holds the session's minimum of 90 and unit 2 its maximum of 100.
        assertEquals("90", ((AHRMUnit) units.getAdapter().getItem(0)).getValue());
        assertEquals("100", ((AHRMUnit) units.getAdapter().getItem(2)).getValue());
        assertEquals(6, units.getAdapter().getCount());
        XYPlot plot = detail.findViewById(R.id.chart);
        assertFalse(plot.getSeriesSet().isEmpty());
        // The heart-rate line shows through the zone bands.
        int[] withLine = underZones(detail);
        // Clearing the series removes the line, so the pixels under the zones should differ once
        // the plot has redrawn.
        plot.clear();
        plot.redraw();
        boolean lineGone = false;
        // Polls up to 50 times at 100 ms, five seconds in all, since the redrawn pixels may appear
        // only after redraw() has returned.
        for (int i = 0; i < 50 && !lineGone; i++) {
            Thread.sleep(100);
            lineGone = !Arrays.equals(withLine, underZones(detail));
        }
        assertTrue(lineGone);
        assertEquals(100, ((ProgressBar) detail.findViewById(R.id.progressBar_zone0)).getProgress());

        shadowOf(detail).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Three URIs, one per file of the record; the third is its PDF.
        assertEquals(3, uris.size());
        // The files are handed out through the app's file provider under the hr_data path.
        assertEquals("content://com.talbetix.hr_monitor.fileprovider/hr_data/" + older.getLogPDFFile().getName(),
                uris.get(2).toString());

        shadowOf(detail).clickMenuItem(R.id.action_delete);
        confirm();
        assertTrue(detail.isFinishing());
        // Deleting removes all three files of the older record.
        assertFalse(older.getLogFile().exists() || older.getLogRRFile().exists() || older.getLogPDFFile().exists());
        // The main screen's list drops the deleted record too.
        assertEquals(1, list.getAdapter().getCount());

        assertTrue(newer.getLogPDFFile().exists());
        // Position 0 is the newer record, the only one left.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        confirm();
        assertFalse(newer.getLogFile().exists() || newer.getLogRRFile().exists() || newer.getLogPDFFile().exists());
        assertTrue(((AHRMRecords) AHRMDataStorage.restoreData(AHRMDataStorage.RECORDS_KEY)).getRecords().isEmpty());
        assertEquals(0, list.getAdapter().getCount());

        // Only the app's own senders reach the receiver that deletes files.
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE,
                main.getPackageManager().getPermissionInfo(AHRMApplication.BROADCAST_PERMISSION, 0).protectionLevel);
        // Every registered receiver for the delete action is counted, so a second registration,
        // with or without the permission, fails the test.
        int deleteReceivers = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(main.getApplication()).getRegisteredReceivers()) {
            if (wrapper.intentFilter.hasAction(AHRMFilesStorage.ACTION_FILES_DELETE)) {
                assertEquals(AHRMApplication.BROADCAST_PERMISSION, wrapper.broadcastPermission);
                deleteReceivers++;
            }
        }
        assertEquals(1, deleteReceivers);
    }
}
