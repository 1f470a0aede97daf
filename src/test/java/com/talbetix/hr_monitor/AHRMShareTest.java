/*
 * Covers sharing from the main menu's Share dialog, either by period or through the file selection
 * screen. storeSessions writes real session files with the app's own storage writers and backdates
 * them. It then saves the storage object as JSON in the app-named preferences under kFileStorage
 * before a main screen is started. shareFromMenu picks a dialog item and unwraps the resulting
 * chooser into the URIs of an ACTION_SEND_MULTIPLE intent. Every session yields three files (a
 * log, an RR file and a PDF), so the expected counts are multiples of three.
 */
package com.talbetix.hr_monitor;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.talbetix.hr_monitor.activities.AHRMMainActivity;
import com.talbetix.hr_monitor.activities.AHRMSelectFilesActivity;
import com.talbetix.hr_monitor.model.AHRMStrapData;
import com.talbetix.hr_monitor.model.AHRMStrapZones;
import com.talbetix.hr_monitor.storage.AHRMFilesStorage;
import com.talbetix.hr_monitor.util.AHRMUtil;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Share from the main menu, select files to share. */
@RunWith(RobolectricTestRunner.class)
public class AHRMShareTest {

    /**
     * The Robolectric application, used by the helpers for files, views and preferences.
     */
    private Application app;

    @Before
    public void setUp() {
        new AHRMHost(true);
        app = RuntimeEnvironment.getApplication();
    }

    /** Sessions written by the app's own writers, their files dated the given days back. */
    private void storeSessions(int... daysAgo) {
        AHRMFilesStorage storage = new AHRMFilesStorage();
        View chart = new View(app);
        // The view is laid out at 200 by 100 so it has a size when it is written into the PDF as
        // both charts.
        chart.layout(0, 0, 200, 100);
        long now = System.currentTimeMillis();
        for (int days : daysAgo) {
            long time = now - days * AHRMUtil.ONE_DAY;
            AHRMStrapData data = new AHRMStrapData();
            // Every session gets the same empty AHRMStrapData and the same arguments, so only the
            // time differs between them.
            storage.writeFile(app, time, 60, data, new AHRMStrapZones(app));
            storage.writeRRFile(app, time, 60, data);
            storage.writePdfFile(app, time, data, new AHRMStrapZones(app), 60, chart, chart);
            for (File file : Arrays.asList(storage.getLastLogFile(), storage.getLastRRFile(), storage.getLastPDFFile())) {
                // The files are created now, so each one is backdated to its session's time.
                file.setLastModified(time);
            }
        }
        // The storage object, holding its last-written files, is saved as JSON, and commit writes
        // synchronously, so a main screen started next can see it.
        app.getSharedPreferences(app.getString(R.string.app_name), 0).edit()
                .putString(AHRMFilesStorage.kFileStorage, new Gson().toJson(storage)).commit();
    }

    /** The files of the chooser that the main menu's Share choice starts, or null. */
    private static List<Uri> shareFromMenu(AHRMMainActivity main, int choice) {
        shadowOf(main).clickMenuItem(R.id.action_share);
        // choice is the dialog's item index; item 0 opens the selection screen rather than a
        // chooser.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        AHRMHost.idle(0);
        // getNextStartedActivity consumes the started intent, so each call sees only its own
        // chooser.
        return chosen(shadowOf(main).getNextStartedActivity());
    }

    private static List<Uri> chosen(Intent chooser) {
        if (chooser == null) {
            return null;
        }
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        return send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void menuShareSendsTheFilesOfTheChosenPeriod() {
        AHRMMainActivity empty = AHRMHost.startMain().get();
        shadowOf(empty).clickMenuItem(R.id.action_share);
        // With nothing stored, pressing Share shows the no-files toast.
        assertEquals(app.getString(R.string.toast_no_any_files), ShadowToast.getTextOfLatestToast());

        // Four sessions, 12 files in all, dated 40, 20, 3 and 0 days back.
        storeSessions(40, 20, 3, 0);
        AHRMMainActivity main = AHRMHost.startMain().get();
        // Items 1 and 2 each reach only today's session, item 3 adds the one 3 days back, item 4
        // the one 20 days back, and item 5 all four, giving 3, 3, 6, 9 and 12 files.
        assertEquals(3, shareFromMenu(main, 1).size());
        assertEquals(3, shareFromMenu(main, 2).size());
        assertEquals(6, shareFromMenu(main, 3).size());
        assertEquals(9, shareFromMenu(main, 4).size());
        assertEquals(12, shareFromMenu(main, 5).size());
        List<Uri> last = shareFromMenu(main, 1);
        // Two items that cover the same files yield the same URIs in the same order.
        assertEquals(shareFromMenu(main, 2), last);
    }

    @Test
    public void selectedFilesAreSharedByDay() {
        storeSessions(3, 0);
        AHRMMainActivity main = AHRMHost.startMain().get();
        shadowOf(main).clickMenuItem(R.id.action_share);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AHRMHost.idle(0);
        AHRMSelectFilesActivity select = AHRMHost.follow(main, AHRMSelectFilesActivity.class).get();

        select.findViewById(R.id.shareButton).performClick();
        assertEquals(app.getString(R.string.toast_no_any_files), ShadowToast.getTextOfLatestToast());
        // Sharing with nothing checked only toasts and starts no chooser.
        assertNull(shadowOf(select).getNextStartedActivity());

        ListView files = select.findViewById(R.id.filesListView);
        // Two sessions of three files each.
        assertEquals(6, files.getAdapter().getCount());
        // Today's three files come first under a header; the next day opens a new one.
        assertEquals(1, files.getAdapter().getItemViewType(0));
        assertEquals(0, files.getAdapter().getItemViewType(2));
        assertEquals(1, files.getAdapter().getItemViewType(3));
        List<String> checked = new ArrayList<>();
        // Position 1 is one of today's files and position 4 one from three days back, and they are
        // checked in this order.
        for (int position : new int[]{1, 4}) {
            View row = files.getAdapter().getView(position, null, files);
            row.findViewById(R.id.checkBox).performClick();
            checked.add(AHRMHost.text(row, R.id.fileNameTextView));
        }
        select.findViewById(R.id.shareButton).performClick();
        List<Uri> uris = chosen(shadowOf(select).getNextStartedActivity());
        // The shared URIs end in the checked files' names, in the order they were checked.
        assertEquals(checked, Arrays.asList(uris.get(0).getLastPathSegment(), uris.get(1).getLastPathSegment()));
    }
}
