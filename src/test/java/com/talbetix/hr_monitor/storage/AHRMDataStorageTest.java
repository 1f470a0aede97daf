/*
 * Checks AHRMDataStorage's static settings: the defaults restoreData gives for unset keys, how the
 * default max HR follows the stored gender and age until a max HR is itself stored, and that each
 * storeData sends a broadcast naming the key it changed.
 */
package com.talbetix.hr_monitor.storage;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AHRMDataStorageTest {

    @Test
    public void defaultsFollowGenderAgeAndTheStrings() {
        assertEquals(204, AHRMDataStorage.restoreData(AHRMDataStorage.MAX_HR_KEY));
        assertEquals("User", AHRMDataStorage.restoreData(AHRMDataStorage.NAME_KEY));
        assertEquals("Rest", AHRMDataStorage.restoreData(AHRMDataStorage.ZONE0_NAME_KEY));
        assertEquals("Maximum", AHRMDataStorage.restoreData(AHRMDataStorage.ZONE4_NAME_KEY));
        assertEquals(true, AHRMDataStorage.restoreData(AHRMDataStorage.KEEP_SCREEN_ON_KEY));

        AHRMDataStorage.storeData(1, AHRMDataStorage.GENDER_KEY);
        // Gender 1 raises the default from 204 to 212, and an age of 30 then lowers it to 198.
        assertEquals(212, AHRMDataStorage.restoreData(AHRMDataStorage.MAX_HR_KEY));
        AHRMDataStorage.storeData(30, AHRMDataStorage.AGE_KEY);
        assertEquals(198, AHRMDataStorage.restoreData(AHRMDataStorage.MAX_HR_KEY));
        AHRMDataStorage.storeData(180, AHRMDataStorage.MAX_HR_KEY);
        AHRMDataStorage.storeData(40, AHRMDataStorage.AGE_KEY);
        // A stored max HR wins: changing the age afterwards leaves 180.
        assertEquals(180, AHRMDataStorage.restoreData(AHRMDataStorage.MAX_HR_KEY));
    }

    @Test
    public void everyStoreBroadcastsItsKey() {
        Application application = RuntimeEnvironment.getApplication();
        AHRMDataStorage.storeData("Ann", AHRMDataStorage.NAME_KEY);
        AHRMDataStorage.storeData(false, AHRMDataStorage.KEEP_SCREEN_ON_KEY);

        // Broadcasts keep the order of the stores, so the name change is second to last; the key
        // rides in an extra whose name is the action string itself.
        List<Intent> broadcasts = shadowOf(application).getBroadcastIntents();
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(AHRMDataStorage.ACTION_DATA_CHANGED, last.getAction());
        assertEquals(AHRMDataStorage.KEEP_SCREEN_ON_KEY, last.getStringExtra(AHRMDataStorage.ACTION_DATA_CHANGED));
        assertEquals(AHRMDataStorage.NAME_KEY, broadcasts.get(broadcasts.size() - 2).getStringExtra(AHRMDataStorage.ACTION_DATA_CHANGED));
        assertEquals("Ann", AHRMDataStorage.restoreData(AHRMDataStorage.NAME_KEY));
        assertEquals(false, AHRMDataStorage.restoreData(AHRMDataStorage.KEEP_SCREEN_ON_KEY));
    }
}
