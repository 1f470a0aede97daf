/*
 * Checks the settings screen opened from the main menu. Values typed into its fields must be
 * stored under their data-storage keys and must change the zone colour of the live notification.
 * The helpers open the screen, type into a field found by its tag, and leave by Back while handing
 * the main screen a cancelled result as the system would. The second test checks that an emptied
 * number keeps its stored value and that setting the age recomputes the maximum heart rate.
 */
package com.talbetix.hr_monitor;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.talbetix.hr_monitor.activities.AHRMMainActivity;
import com.talbetix.hr_monitor.activities.AHRMSettingsActivity;
import com.talbetix.hr_monitor.storage.AHRMDataStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Settings. */
@RunWith(RobolectricTestRunner.class)
public class AHRMSettingsTest {

    private static ActivityController<AHRMSettingsActivity> openSettings(AHRMMainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        return AHRMHost.follow(main, AHRMSettingsActivity.class);
    }

    /**
     * Each field carries its storage key as its view tag, which is how it is found here.
     */
    private static void type(ActivityController<AHRMSettingsActivity> settings, String key, String text) {
        ((EditText) settings.get().getWindow().getDecorView().findViewWithTag(key)).setText(text);
    }

    /** Leaves the settings with Back and hands the result to the main screen, as the system would. */
    private static void leave(AHRMMainActivity main, ActivityController<AHRMSettingsActivity> settings) {
        settings.get().onBackPressed();
        settings.pause();
        // Robolectric matches the settings' starting intent to the main screen's request and
        // delivers RESULT_CANCELED with no data, as a Back exit would.
        shadowOf(main).receiveResult(settings.get().getIntent(), Activity.RESULT_CANCELED, null);
        AHRMHost.idle(0);
    }

    /** The zone colour of the live notification. */
    private static int notificationZoneColour(Context context) {
        Notification notification = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(966996);
        // The notification's RemoteViews are inflated into a throwaway FrameLayout so the colour
        // can be read from a real view tree.
        View view = notification.contentView.apply(context, new FrameLayout(context));
        // The zone colour is the solid colour of the image layout's GradientDrawable background.
        return ((GradientDrawable) view.findViewById(R.id.imageLayout).getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void changedSettingsAreStoredAndMoveTheZones() {
        AHRMHost host = new AHRMHost(true);
        host.storePairedStrap();
        host.strap.setHeartRates(175);
        AHRMMainActivity main = AHRMHost.startMain().get();
        AHRMHost.idle(2);
        // Before the change, 175 is below 90 % of 204, which is 183.6, so it still falls in zone
        // 3.
        assertEquals(main.getColor(R.color.colorProgressZone3), notificationZoneColour(main));

        ActivityController<AHRMSettingsActivity> settings = openSettings(main);
        type(settings, AHRMDataStorage.WEIGHT_KEY, "75");
        type(settings, AHRMDataStorage.MAX_HR_KEY, "200");
        type(settings, AHRMDataStorage.ZONE4_KEY, "85");
        type(settings, AHRMDataStorage.ZONE2_NAME_KEY, "Easy");
        leave(main, settings);

        // restoreData returns Object, so these equality checks need the numbers stored as Integer;
        // a String or a Long would not match.
        assertEquals(75, AHRMDataStorage.restoreData(AHRMDataStorage.WEIGHT_KEY));
        assertEquals(200, AHRMDataStorage.restoreData(AHRMDataStorage.MAX_HR_KEY));
        assertEquals(85, AHRMDataStorage.restoreData(AHRMDataStorage.ZONE4_KEY));
        assertEquals("Easy", AHRMDataStorage.restoreData(AHRMDataStorage.ZONE2_NAME_KEY));
        // Two seconds of looper time let the notification refresh with the new zones.
        AHRMHost.idle(2);
        // 175 lies between the old lower limit of zone 4 (90 % of 204) and the new one (85 % of 200).
        assertEquals(main.getColor(R.color.colorProgressZone4), notificationZoneColour(main));
    }

    @Test
    public void anEmptyNumberKeepsItsValueAndMaxHrFollowsAge() {
        new AHRMHost(true);
        AHRMMainActivity main = AHRMHost.startMain().get();

        ActivityController<AHRMSettingsActivity> settings = openSettings(main);
        type(settings, AHRMDataStorage.AGE_KEY, "");
        leave(main, settings);
        // The empty entry leaves the default age in place instead of storing a blank or zero.
        assertEquals(AHRMDataStorage.DEF_AGE, AHRMDataStorage.restoreData(AHRMDataStorage.AGE_KEY));

        settings = openSettings(main);
        type(settings, AHRMDataStorage.AGE_KEY, "30");
        leave(main, settings);
        assertEquals(30, AHRMDataStorage.restoreData(AHRMDataStorage.AGE_KEY));
        // 190 matches 220 minus the new age of 30.
        assertEquals(190, AHRMDataStorage.restoreData(AHRMDataStorage.MAX_HR_KEY));
    }
}
