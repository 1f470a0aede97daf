/*
 * Feeds hand-built Heart Rate Measurement packets to AHRMStrapData and checks what it derives: the
 * decoded rate, the RR intervals in milliseconds, the min, average and max rates, the averaged RR
 * difference and the calorie count. Each test builds a fresh instance, so its lists start empty.
 */
package com.talbetix.hr_monitor.model;

import com.talbetix.hr_monitor.storage.AHRMDataStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AHRMStrapDataTest {

    /**
     * Narrows each int to a byte, so a value above 127 is written as its low eight bits.
     */
    private static byte[] packet(int... bytes) {
        byte[] packet = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            packet[i] = (byte) bytes[i];
        }
        return packet;
    }

    @Test
    public void decodesTheHeartRateMeasurementFields() {
        AHRMStrapData data = new AHRMStrapData();
        assertEquals(72, data.decodeHRMeasurementPackage(packet(0x00, 72)));
        // Flag bit 0 makes the rate a little-endian uint16: 0x2C + 0x01 × 256 = 300.
        assertEquals(300, data.decodeHRMeasurementPackage(packet(0x01, 0x2C, 0x01)));
        // Energy expended (bit 3) comes before the RR intervals and is skipped.
        assertEquals(70, data.decodeHRMeasurementPackage(packet(0x18, 70, 0x10, 0x27, 0x00, 0x04)));
        // The RR value 0x0400 is 1024 units of 1/1024 s, stored as 1000 ms.
        assertEquals(Arrays.asList(1000), data.getRrIntervalList());
        // Two RR intervals and an odd trailing byte.
        data.decodeHRMeasurementPackage(packet(0x10, 80, 0x00, 0x04, 0x00, 0x03, 0x7F));
        // 0x0300 = 768 units gives 750 ms; the lone 0x7F cannot form a uint16 and adds nothing.
        assertEquals(Arrays.asList(1000, 1000, 750), data.getRrIntervalList());
        // A truncated uint16 rate keeps the last rate and adds no reading.
        assertEquals(80, data.decodeHRMeasurementPackage(packet(0x01, 0x48)));
        // The truncated packet added no rate, so the list holds only the four complete readings.
        assertEquals(Arrays.asList(72, 300, 70, 80), data.getBpmList());
        assertEquals(0, data.decodeHRMeasurementPackage(new byte[0]));
        assertEquals(0, data.decodeHRMeasurementPackage(null));
    }

    @Test
    public void minAndAverageIgnoreReadingsOfEightOrBelow() {
        AHRMStrapData data = new AHRMStrapData();
        assertEquals(0, data.getMinBpm());
        for (int rate : new int[]{0, 8, 90, 71, 0, 100}) {
            data.decodeHRMeasurementPackage(packet(0x00, rate));
        }
        // Of 0, 8, 90, 71, 0 and 100 only 90, 71 and 100 count: minimum 71, average 261 / 3 = 87
        // with the fraction dropped.
        assertEquals(71, data.getMinBpm());
        assertEquals(87, data.getAvgBpm());
        assertEquals(100, data.getMaxBpm());

        AHRMStrapData noContact = new AHRMStrapData();
        noContact.decodeHRMeasurementPackage(packet(0x00, 0));
        assertEquals(0, noContact.getMinBpm());
        assertEquals(0, noContact.getAvgBpm());
    }

    @Test
    public void deltaRrAveragesTheLastFourDifferencesOnceFiveIntervalsExist() {
        AHRMStrapData data = new AHRMStrapData();
        // 1/1024 s units giving 800, 810, 790, 800 and 805 ms.
        int[] units = {820, 830, 809, 820, 825};
        for (int i = 0; i < units.length; i++) {
            assertEquals(0, data.getDeltaRR());
            data.decodeHRMeasurementPackage(packet(0x10, 70, units[i] & 0xFF, units[i] >> 8));
        }
        assertEquals(Arrays.asList(800, 810, 790, 800, 805), data.getRrIntervalList());
        // 800.78, 810.55, 790.04, 800.78 and 805.66 ms are cut to whole ms; the differences 10,
        // 20, 10 and 5 average 45 / 4 = 11.25, kept as 11.
        assertEquals(11, data.getDeltaRR());
        assertEquals(Arrays.asList(0, 0, 0, 0, 11), data.getDeltaList());
    }

    @Test
    public void caloriesCountFromNinetyWithTheGenderReduction() {
        AHRMStrapData male = new AHRMStrapData();
        male.calculateCalories(89);
        assertEquals(0, male.getCalories(), 0);
        male.calculateCalories(120);
        assertEquals(0.15, male.getCalories(), 1e-9);

        AHRMDataStorage.storeData(1, AHRMDataStorage.GENDER_KEY);
        AHRMStrapData female = new AHRMStrapData();
        female.calculateCalories(120);
        // Gender 1 yields three quarters of the male figure: 0.15 × 0.75 = 0.1125.
        assertEquals(0.1125, female.getCalories(), 1e-9);
    }
}
