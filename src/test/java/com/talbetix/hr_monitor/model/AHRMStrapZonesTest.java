/*
 * Builds AHRMStrapZones over the test application and checks how it sorts rates into five zones
 * from the max HR and limits kept in AHRMDataStorage, the rounded share per zone, the TRIMP score
 * and the bar heights. recalculate re-sorts samples already added once the limits change, and
 * calculateMaxZone must run before the bars show new values.
 */
package com.talbetix.hr_monitor.model;

import com.talbetix.hr_monitor.R;
import com.talbetix.hr_monitor.storage.AHRMDataStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AHRMStrapZonesTest {

    private static AHRMStrapZones zones(int... rates) {
        AHRMStrapZones zones = new AHRMStrapZones(RuntimeEnvironment.getApplication());
        for (int rate : rates) {
            zones.addDataAndCalculate(rate);
        }
        return zones;
    }

    @Test
    public void bandsStartAtTheirLowerLimits() {
        // Max HR 204 by default: lower limits 122, 142, 163 and 183.
        AHRMStrapZones zones = zones();
        assertEquals(R.drawable.zone0_border_round, zones.getZoneResource(121));
        assertEquals(R.drawable.zone1_border_round, zones.getZoneResource(122));
        assertEquals(R.drawable.zone2_border_round, zones.getZoneResource(142));
        assertEquals(R.drawable.zone3_border_round, zones.getZoneResource(182));
        assertEquals(R.drawable.zone4_border_round, zones.getZoneResource(204));
        assertEquals(R.drawable.zone4_border_round, zones.getZoneResource(205));

        // Zero readings are not counted; a reading above max HR counts in zone 4.
        zones = zones(121, 122, 183, 205, 0);
        assertEquals(25, zones.getZone0());
        assertEquals(25, zones.getZone1());
        assertEquals(50, zones.getZone4());
    }

    @Test
    public void recalculateSortsTheSamplesByTheNewLimits() {
        AHRMStrapZones zones = zones(175, 175, 150);
        assertEquals(67, zones.getZone3());
        // Max HR 200 with zone 4 at 85 % puts its lower limit at 170, so both 175 readings move
        // from zone 3 to zone 4: 2 / 3 rounds to 67.
        AHRMDataStorage.storeData(200, AHRMDataStorage.MAX_HR_KEY);
        AHRMDataStorage.storeData(85, AHRMDataStorage.ZONE4_KEY);
        zones.recalculate();
        assertEquals(67, zones.getZone4());
        assertEquals(0, zones.getZone3());
        assertEquals(33, zones.getZone2());
    }

    @Test
    public void trimpWeighsTheZonesAndBarsFollowTheFullestZone() {
        AHRMStrapZones zones = zones(190, 190, 130, 130);
        assertEquals(0, zones.getTrimp(0));
        // 50 % in zone 4 and 50 % in zone 1 over 30 minutes.
        assertEquals(135, zones.getTrimp(1800));

        zones.addDataAndCalculate(190);
        assertEquals(0, zones.getBarZone4());
        // The bars are scaled to the fullest zone: three samples in zone 4 give 100, two in zone 1
        // give 2 / 3 → 67.
        zones.calculateMaxZone();
        assertEquals(100, zones.getBarZone4());
        assertEquals(67, zones.getBarZone1());
        assertEquals(0, zones.getBarZone2());
    }
}
