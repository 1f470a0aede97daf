/*
 * Writes session files through AHRMFilesStorage and checks them: the heart-rate CSV with its zone
 * limits, statistics, zone shares, per-second history and device lines, the PDF report, and
 * delete. An AHRMHost(true) is built before each storage, and getLastLogFile, getLastRRFile and
 * getLastPDFFile give the file just written.
 */
package com.talbetix.hr_monitor.storage;

import android.app.Application;
import android.view.View;

import com.talbetix.hr_monitor.AHRMHost;
import com.talbetix.hr_monitor.model.AHRMStrapData;
import com.talbetix.hr_monitor.model.AHRMStrapZones;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AHRMFilesStorageTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Packs each rate with an RR interval of round(60 / rate × 1024) units: 60 gives 1024 units,
     * 1000 ms, and 75 gives 819, 799 ms.
     */
    private String writeCsv(AHRMFilesStorage storage, long time) throws Exception {
        AHRMStrapData data = new AHRMStrapData();
        AHRMStrapZones zones = new AHRMStrapZones(app);
        // RR intervals 1000, 799, 1000, 799, 1000 ms; max HR 204 by default.
        for (int rate : new int[]{60, 75, 60, 75, 60, 190}) {
            int units = Math.round(60f / rate * 1024f);
            int bpm = data.decodeHRMeasurementPackage(new byte[]{0x10, (byte) rate, (byte) units, (byte) (units >> 8)});
            zones.addDataAndCalculate(bpm);
        }
        // The 60 is the session length in seconds, printed as Duration 00:01:00.
        storage.writeFile(app, time, 60, data, zones);
        return new String(Files.readAllBytes(storage.getLastLogFile().toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void theHrCsvHoldsItsSectionsZonesAndHistory() throws Exception {
        new AHRMHost(true);
        AHRMFilesStorage storage = new AHRMFilesStorage();
        String csv = writeCsv(storage, 1_700_000_000_000L);

        assertTrue(csv.contains("MaxHR,204\r\nZone4,184\r\nZone3,163\r\nZone2,143\r\nZone1,122\r\n\r\n{Statistics}\r\n"));
        // HRavg is 520 / 6 = 86.67 with the fraction dropped.
        assertTrue(csv.contains("Duration,00:01:00\r\nHRmax,190\r\nHRavg,86\r\nHRmin,60\r\n"));
        // Only 190 is in zone 4, so Maximum gets 1 / 6 → 17 % and Rest 5 / 6 → 83 %.
        assertTrue(csv.contains("Maximum,17\r\nAerobic,0\r\nFat burn,0\r\nWarm up,0\r\nRest,83\r\n\r\n{History}\r\n"));
        // DeltaRR first appears with the fifth interval: the four differences between 1000 and 799
        // ms are all 201.
        assertTrue(csv.contains("Sec,HR_bpm,DeltaRR_ms\r\n0,60,0\r\n1,75,0\r\n2,60,0\r\n3,75,0\r\n4,60,201\r\n5,190,"));
        assertTrue(csv.contains("Phone ID,5F3A9C1B2E7D4A60\r\n\r\nApp Version,HR Monitor 1.0 code 1\r\n"));
        assertFalse(csv.contains("Strap Name"));

        AHRMHost host = new AHRMHost(true);
        // After storePairedStrap, the next CSV gains a strap section.
        host.storePairedStrap();
        csv = writeCsv(storage, 1_700_000_100_000L);
        assertTrue(csv.contains("Strap Name,HR Strap\r\nStrap MAC Address," + AHRMHost.ADDRESS + "\r\nStrap Model,N/A\r\n"));
    }

    @Test
    public void thePdfFileIsClosedOnceWritten() throws Exception {
        new AHRMHost(true);
        AHRMFilesStorage storage = new AHRMFilesStorage();
        View chart = new View(app);
        // Lays the view out at 200 × 100 so it has a size to draw into the PDF.
        chart.layout(0, 0, 200, 100);
        storage.writePdfFile(app, 1_700_000_000_000L, new AHRMStrapData(), new AHRMStrapZones(app), 60, chart, chart);
        Path pdf = storage.getLastPDFFile().toPath().toRealPath();
        // The process's open files, as Linux lists them.
        try (DirectoryStream<Path> open = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : open) {
                // Each descriptor is a link to the file it holds open, compared with the PDF's
                // real path; an entry that is not a link maps to null and never matches.
                assertNotEquals(pdf, Files.isSymbolicLink(fd) ? Files.readSymbolicLink(fd) : null);
            }
        }
    }

    @Test
    public void deleteForgetsAFileButLeavesItOnDisk() throws Exception {
        new AHRMHost(true);
        AHRMFilesStorage storage = new AHRMFilesStorage();
        writeCsv(storage, 1_700_000_000_000L);
        storage.writeRRFile(app, 1_700_000_000_000L, 60, new AHRMStrapData());
        File log = storage.getLastLogFile();
        File rr = storage.getLastRRFile();

        // delete drops the file from the storage's lists but keeps it on disk; a file the lists
        // never held, or one already removed, gives false.
        assertTrue(storage.delete(rr));
        assertTrue(storage.getLogRRFilesList().isEmpty());
        assertEquals(1, storage.getLogFilesList().size());
        assertTrue(rr.exists());
        assertFalse(storage.delete(new File(log.getParentFile(), "other.csv")));
        assertTrue(storage.delete(log));
        assertFalse(storage.delete(log));
    }
}
