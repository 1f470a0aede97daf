/*
 * Decodes heart-rate measurement packets from a strap and keeps what it reads. Each
 * decodeHRMeasurementPackage call appends the rate to bpmList, any RR intervals to rrIntervalList
 * and one RR variation value to deltaList. addData pairs a time with the latest rate for plotting,
 * and calories build up through calculateCalories. The min, max and average getters scan the whole
 * bpmList.
 */
package com.talbetix.hr_monitor.model;

import com.talbetix.hr_monitor.storage.AHRMDataStorage;

import java.util.ArrayList;
import java.util.List;

public class AHRMStrapData {

    /**
     * Byte 0 holds the flags; fields follow from byte 1 in flag order, each multi-byte field
     * little-endian.
     */
    private static final int START_DATA_POSITION = 1;
    private static final int FLAGS_DATA_POSITION = 0;

    private static final int FLAG_HR_VALUE_FORM = 0;
    private static final int FLAG_HR_CONTACT_STATUS = 1;
    private static final int FLAG_HR_ENERGY_EXPENDED = 3;
    private static final int FLAG_HR_RR_INTERVAL = 4;

    private int bpm = 0;
    private int energyExpended = 0;
    private int rrInterval = 0;
    private List<Integer> bpmList = new ArrayList<>();
    private List<Integer> deltaList = new ArrayList<>();
    private List<Integer> bpmPlotList = new ArrayList<>();
    private List<Integer> timePlotList = new ArrayList<>();
    private List<Integer> rrIntervalList = new ArrayList<>();

    private double mCalories = 0;
    private double fCalories = 0;
    private int battery;

    public int decodeHRMeasurementPackage(byte[] data) {

        try {

            // Flag bit 0 is tested on the first pass and the flags are shifted right each time, so
            // index n in the switch sees flag bit n.
            int flags = data[FLAGS_DATA_POSITION] & 0xFF;
            int offset = START_DATA_POSITION;

            // A break inside a case leaves only the switch, so a field that runs past the end of
            // the array is skipped and the later flags are still examined.
            for (int index = 0; index < 5; index++) {

                boolean isBitSet = (flags & 1) != 0;
                flags >>= 1;

                switch (index) {
                    case FLAG_HR_VALUE_FORM:

                        // Example: flags 0x00 and byte 1 of 72 give 72 bpm; flags 0x01 with bytes
                        // 0x48 0x00 give 0x0048, also 72.
                        if (!isBitSet) {
                            // Format: uint8

                            if(offset >= data.length) {
                                break;
                            }

                            setBpm(data[offset] & 0xFF);
                            offset += 1;
                        } else {
                            // Format: uint16

                            if(offset >= data.length) {
                                break;
                            }

                            if(offset + 1 >= data.length) {
                                break;
                            }

                            int lLSB = data[offset] & 0xFF;
                            int lMSB = data[offset + 1] & 0xFF;
                            int lBpm = (lMSB << 8) | lLSB;
                            setBpm(lBpm & 0xFFFF);

                            offset += 2;
                        }

                        break;


                    case FLAG_HR_CONTACT_STATUS:
                        // ignore data
                        break;

                    case FLAG_HR_ENERGY_EXPENDED:

                        if (isBitSet) {

                            if(offset >= data.length) {
                                break;
                            }

                            // Format: uint16
                            if(offset + 1 >= data.length) {
                                break;
                            }

                            // The offset must still move past these two bytes, because RR
                            // intervals follow them.
                            int lLSB = data[offset] & 0xFF;
                            int lMSB = data[offset + 1] & 0xFF;
                            int lEEval = (lMSB << 8) | lLSB;
                            setEnergyExpended(lEEval & 0xFFFF);
                            offset += 2;
                        }

                        break;

                    case FLAG_HR_RR_INTERVAL:
                        if (isBitSet) {

                            if(offset >= data.length) {
                                break;
                            }

                            if(offset + 1 >= data.length) {
                                break;
                            }


                            // Every remaining full byte pair is read as one interval, and an odd
                            // trailing byte is ignored. Example: a 5-byte packet with flags 0x10
                            // and a uint8 rate leaves 3 bytes from offset 2, so one interval is
                            // read.
                            int rrNum = (data.length - offset) / 2;

                            for (int rrIndex = 0; rrIndex < rrNum; rrIndex++) {

                                int lLSB = data[offset] & 0xFF;
                                int lMSB = data[offset + 1] & 0xFF;
                                // Example: raw 800 becomes 781 ms, since 800/1024*1000 is 781.25
                                // and the cast truncates.
                                int lrrVal = (lMSB << 8 | lLSB);

                                // Convert 1/1024 s units to milliseconds
                                int rrValue = (int) ((lrrVal & 0xFFFF) / 1024.0 * 1000.0);

                                offset += 2;
                                setRrInterval(rrValue);
                            }
                        }
                        break;

                    default:

                }
            }

            // Runs once for each decoded packet, even one with no RR data, so deltaList grows in
            // step with decode calls.
            putDeltaRR();

            // Returns the latest rate held, which is still the previous packet's value if this
            // packet's rate field was cut short.
            return getBpm();

        } catch (Exception e) {
            // Any exception, such as an empty or null array at the flags read, yields 0 and skips
            // putDeltaRR; values this call had already stored remain.
            return 0;
        }
    }

    public void calculateCalories(int bpm) {

        if(bpm < 90) {
            return;
        }

        int weight = (int)AHRMDataStorage.restoreData("WEIGHT_KEY");
        int gender = (int)AHRMDataStorage.restoreData("GENDER_KEY");

        // Example: bpm 120 and weight 80 give (60*80)/32 = 150, and a nonzero gender takes off a
        // quarter, leaving 112.5. fCalories keeps the running sum, and mCalories is that sum
        // divided by 1000.
        float calories = (float) ((bpm - 60) * weight / 32d);

        if (gender != 0) {
            calories = calories - (calories / 4f);
        }

        fCalories = fCalories + calories;
        mCalories = fCalories / 1000;
    }

    /**
     * in bpm
     */
    public int getBpm() {
        return bpm;
    }

    public double getCalories() {
        return mCalories;
    }

    /**
     * Each call appends, so bpmList keeps every decoded rate, not only the current one.
     */
    private void setBpm(int aBpmValue) {
        this.bpm = aBpmValue;
        bpmList.add(aBpmValue);
    }

    private int getEnergyExpended() {
        return energyExpended;
    }

    private void setEnergyExpended(int aEnergyExpended) {
        this.energyExpended = aEnergyExpended;
    }

    public double getRrInterval() {
        return rrInterval;
    }

    private void setRrInterval(int aRrInterval) {
        this.rrInterval = aRrInterval;
        rrIntervalList.add(aRrInterval);
    }

    public List<Integer> getBpmPlotList() {
        return bpmPlotList;
    }

    public List<Integer> getTimePlotList() {
        return timePlotList;
    }

    public int getMaxBpm() {

        int lMaxBpm = 0;

        for (Integer val : bpmList) {
            if (val > lMaxBpm) {
                lMaxBpm = val;
            }
        }

        return lMaxBpm;
    }

    /**
     * The least reading above 8, as getAvgBpm ignores readings of 8 or below; 0 when there is
     * none.
     */
    public int getMinBpm() {

        int lMinBpm = 0;

        for (Integer val : bpmList) {

            // Ignore values of 8 or below
            if (val > 8 && (lMinBpm == 0 || val < lMinBpm)) {
                lMinBpm = val;
            }
        }

        return lMinBpm;
    }

    /** Return average BPM */
    public int getAvgBpm() {

        // Integer division truncates, so readings 70 and 71 average to 70; readings of 8 or below
        // are left out of both the sum and the count.
        int sumBpm = 0;
        int count = 0;

        for (Integer val : bpmList) {

            if (val > 8) {
                sumBpm += val;
                count++;
            }
        }

        if (count == 0) {
            return 0;
        }

        return sumBpm / count;
    }

    /**
     * Appends to both plot lists together so they stay the same length, with index i of one
     * matching index i of the other.
     */
    public void addData(int time) {
        timePlotList.add(time);
        bpmPlotList.add(getBpm());
    }

    public int getDeltaRR() {

        // Five intervals are needed for four differences; until then the result is 0.
        if (rrIntervalList.size() < 5) {
            return 0;
        }

        int delta_1 = Math.abs(rrIntervalList.get(rrIntervalList.size() - 1) - rrIntervalList.get(rrIntervalList.size() - 2));
        int delta_2 = Math.abs(rrIntervalList.get(rrIntervalList.size() - 2) - rrIntervalList.get(rrIntervalList.size() - 3));
        int delta_3 = Math.abs(rrIntervalList.get(rrIntervalList.size() - 3) - rrIntervalList.get(rrIntervalList.size() - 4));
        int delta_4 = Math.abs(rrIntervalList.get(rrIntervalList.size() - 4) - rrIntervalList.get(rrIntervalList.size() - 5));

        // Mean absolute change over the last five intervals, rounded. Example: 800, 810, 790, 800,
        // 820 give differences 20, 10, 20, 10, so 60/4 = 15.
        double delta = (delta_1 + delta_2 + delta_3 + delta_4) / 4d;

        return (int)Math.round(delta);
    }

    private void putDeltaRR() {
        deltaList.add(getDeltaRR());
    }

    public List<Integer> getBpmList() {
        return bpmList;
    }

    public List<Integer> getDeltaList() {
        return deltaList;
    }

    public List<Integer> getRrIntervalList() {
        return rrIntervalList;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int aBattery) {
        battery = aBattery;
    }
}
