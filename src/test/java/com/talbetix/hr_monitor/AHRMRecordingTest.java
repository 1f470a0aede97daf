/*
 * Drives a recording end to end on Robolectric. A paired fake strap feeds heart rates, and
 * AHRMSession starts, ticks and stops the record screen, after which the test reads what was
 * saved. The first test follows one session through four stages: a Start refused while
 * disconnected, a dropped link, the stored record, and its CSV, RR and PDF files. The second
 * recreates the record screen mid-session and checks that only the new instance keeps updating.
 * Time moves two ways, wall-clock sleeps for the screen's timer and main-looper idling for the
 * strap, so tick is used wherever the shown time must advance.
 */
package com.talbetix.hr_monitor;

import android.view.View;
import android.widget.Button;

import com.talbetix.hr_monitor.activities.AHRMMainActivity;
import com.talbetix.hr_monitor.activities.AHRMRecordActivity;
import com.talbetix.hr_monitor.model.AHRMRecord;
import com.talbetix.hr_monitor.model.AHRMRecords;
import com.talbetix.hr_monitor.storage.AHRMDataStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static com.talbetix.hr_monitor.AHRMHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Record a session. */
@RunWith(RobolectricTestRunner.class)
public class AHRMRecordingTest {

    @Test
    public void recordingRunsThroughADropAndWritesItsFilesOnStop() throws Exception {
        AHRMHost host = new AHRMHost(true);
        ActivityController<AHRMMainActivity> mainController = AHRMHost.startMain();
        AHRMMainActivity main = mainController.get();
        // Start is pressed before any strap is connected, so only the disconnected toast is
        // expected.
        main.findViewById(R.id.startButton).performClick();
        assertEquals(main.getString(R.string.toast_disconnected), ShadowToast.getTextOfLatestToast());

        host.storePairedStrap();
        shadowOf(main).clickMenuItem(R.id.action_connect);
        AHRMHost.idle(1);
        // The strap has no skin contact at first: its first reading is 0.
        host.strap.setHeartRates(0, 80, 120, 100);
        AHRMRecordActivity record = AHRMSession.start(mainController).get();
        AHRMSession.tick(3);
        // The times are zero-padded strings of fixed width, so string order matches time order and
        // "00:00:01" or later means at least one second has been counted.
        assertTrue(text(record, R.id.time_textView), text(record, R.id.time_textView).compareTo("00:00:01") >= 0);

        host.strap.dropLink();
        AHRMHost.idle(0);
        View disconnectPanel = record.findViewById(R.id.disconnectPanel);
        assertEquals(View.VISIBLE, disconnectPanel.getVisibility());
        String timeAway = text(record, R.id.time_textView);
        AHRMSession.tick(2);
        // The timer keeps counting while the link is down.
        assertTrue(text(record, R.id.time_textView).compareTo(timeAway) > 0);
        AHRMHost.idle(3);
        // After three more seconds of looper time the panel is hidden again.
        assertEquals(View.INVISIBLE, disconnectPanel.getVisibility());
        AHRMSession.tick(1);

        AHRMSession.stop(record);
        // The finish button reads Close once saving is over, which is the label AHRMSession.stop
        // waits for.
        assertEquals(record.getString(R.string.close), ((Button) record.findViewById(R.id.finishButton)).getText().toString());
        AHRMRecords records = (AHRMRecords) AHRMDataStorage.restoreData(AHRMDataStorage.RECORDS_KEY);
        assertEquals(1, records.getRecords().size());
        AHRMRecord saved = records.getRecords().get(0);
        // The leading 0 reading is left out of the minimum, which is 80 rather than 0.
        assertEquals(80, saved.getMinHR());
        assertEquals(120, saved.getMaxHR());

        File dir = new File(record.getFilesDir(), "HR_DATA");
        assertEquals(dir, saved.getLogFile().getParentFile());
        String csv = new String(Files.readAllBytes(saved.getLogFile().toPath()), StandardCharsets.UTF_8);
        assertTrue(csv.startsWith("{Personal Data}\r\nName,User\r\n"));
        assertTrue(csv.contains("{Statistics}\r\n") && csv.contains("HRmax,120\r\n") && csv.contains("HRmin,80\r\n"));
        // The 0 reading still gets its own history row at second 0, and every row ends in CRLF.
        assertTrue(csv.contains("{History}\r\nSec,HR_bpm,DeltaRR_ms\r\n0,0,0\r\n1,80,0\r\n"));
        assertTrue(csv.contains("Strap Name,HR Strap\r\n"));
        String rr = new String(Files.readAllBytes(saved.getLogRRFile().toPath()), StandardCharsets.UTF_8);
        // Each RR line is 60000 divided by a rate: 80 bpm gives 750 ms and 120 bpm gives 500 ms,
        // and the 0 reading adds no line before them.
        assertTrue(rr, rr.startsWith("750\r\n500\r\n"));
        byte[] pdf = Files.readAllBytes(saved.getLogPDFFile().toPath());
        // A PDF file opens with the ASCII bytes %PDF.
        assertEquals("%PDF", new String(pdf, 0, 4, StandardCharsets.US_ASCII));
        assertTrue(saved.getLogPDFFile().getName().endsWith(".pdf"));
    }

    @Test
    public void aRecreatedScreenShowsTheRatesInItsPanelsAndTheOldTimerStops() throws Exception {
        AHRMHost host = new AHRMHost(true);
        host.storePairedStrap();
        host.strap.setHeartRates(90);
        ActivityController<AHRMRecordActivity> controller = AHRMSession.start(AHRMHost.startMain());
        AHRMSession.tick(2);
        AHRMRecordActivity old = controller.get();
        // As on a rotation.
        controller.recreate();
        // A tick that the old timer posted before it stopped still shows.
        AHRMHost.idle(0);
        String oldTime = text(old, R.id.time_textView);
        host.strap.setHeartRates(110);
        AHRMSession.tick(3);
        // The old screen's time is unchanged after three more seconds, so its timer stopped with
        // the recreation.
        assertEquals(oldTime, text(old, R.id.time_textView));
        // The new instance shows the rate that was set after the recreation.
        assertEquals("110", text(controller.get(), R.id.statistic_bpm_1));
    }
}
