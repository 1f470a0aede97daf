/*
 * Snapshot of one recorded session. The constructor copies summary values from an AHRMStrapData
 * and zone values from an AHRMStrapZones. The rest (log files, personal limits, plot data) is
 * attached afterwards through setters. Identity is the start time alone, which both equals and
 * hashCode use, so two records with the same start time count as equal in collections.
 */
package com.talbetix.hr_monitor.model;

import android.support.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AHRMRecord {

    public static final String kRecord = "kRecord";

    private long startTime;
    private int seconds;
    /**
     * Start as empty lists so the getters never return null when no strap data is given. The
     * constructor replaces them with the strap data's own plot lists rather than copies, so later
     * addData calls on that strap data also show up here.
     */
    private List<Integer> bpmList = new ArrayList<>();
    private List<Integer> timePlotList = new ArrayList<>();
    private int avgHR;
    private double calories;
    private int maxHR;
    private int minHR;
    private int barZone0;
    private int barZone1;
    private int barZone2;
    private int barZone3;
    private int barZone4;
    private double cr10;
    private int trimp;
    private int zone0;
    private int zone1;
    private int zone2;
    private int zone3;
    private int zone4;
    /**
     * The three files and the personal limits below are never set by the constructor; they stay
     * null or 0 until their setters run.
     */
    private File logFile;
    private File logRRFile;
    private File logPDFFile;
    private int personalMaxHR;
    private int personalZone1;
    private int personalZone2;
    private int personalZone3;
    private int personalZone4;
    /**
     * Null until setPlotData is called, and getPlotData passes that null through.
     */
    @Nullable
    private AHRMPlotData mPlotData;

    /**
     * aStartTime is the start time and aSeconds the duration in seconds. Either source may be null,
     * which leaves the matching fields at zero and the lists empty.
     */
    public AHRMRecord(long aStartTime, int aSeconds, @Nullable AHRMStrapData strapData, @Nullable AHRMStrapZones strapZones) {

        startTime = aStartTime;
        seconds = aSeconds;

        if (strapData != null) {
            bpmList = strapData.getBpmPlotList();
            timePlotList = strapData.getTimePlotList();
            // Calories come from the strap data's running total, which stays 0 unless
            // calculateCalories was called with 90 bpm or more.
            calories = strapData.getCalories();
            // Minimum and average skip readings of 8 or below, while the maximum counts every
            // reading, as AHRMStrapData computes them.
            minHR = strapData.getMinBpm();
            avgHR = strapData.getAvgBpm();
            maxHR = strapData.getMaxBpm();
        }

        if (strapZones != null) {
            zone0 = strapZones.getZone0();
            zone1 = strapZones.getZone1();
            zone2 = strapZones.getZone2();
            zone3 = strapZones.getZone3();
            zone4 = strapZones.getZone4();

            barZone0 = strapZones.getBarZone0();
            barZone1 = strapZones.getBarZone1();
            barZone2 = strapZones.getBarZone2();
            barZone3 = strapZones.getBarZone3();
            barZone4 = strapZones.getBarZone4();

            // trimp must be computed before cr10, because the line below divides it; keep this
            // order.
            trimp = strapZones.getTrimp(aSeconds);
            // CR10 is TRIMP per minute of session. For example, trimp 120 over 1800 s (30 min)
            // gives 4.0. A zero duration gives 0, as in the files.
            cr10 = aSeconds != 0 ? ((double)trimp / ((double)aSeconds / 60)) : 0;
        }
    }

    public int getSeconds() {
        return seconds;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getAvgHR() {
        return avgHR;
    }

    public List<Integer> getBpmList() {
        return bpmList;
    }

    public List<Integer> getTimePlotList() {
        return timePlotList;
    }

    public double getCalories() {
        return calories;
    }

    public int getMaxHR() {
        return maxHR;
    }

    public int getMinHR() {
        return minHR;
    }

    public int getBarZone0() {
        return barZone0;
    }

    public int getBarZone1() {
        return barZone1;
    }

    public int getBarZone2() {
        return barZone2;
    }

    public int getBarZone3() {
        return barZone3;
    }

    public int getBarZone4() {
        return barZone4;
    }

    public double getCr10() {
        return cr10;
    }

    public int getTrimp() {
        return trimp;
    }

    public int getZone0() {
        return zone0;
    }

    public int getZone1() {
        return zone1;
    }

    public int getZone2() {
        return zone2;
    }

    public int getZone3() {
        return zone3;
    }

    public int getZone4() {
        return zone4;
    }

    public File getLogFile() {
        return logFile;
    }

    public void setLogFile(File aLogFile) {
        logFile = aLogFile;
    }

    public File getLogRRFile() {
        return logRRFile;
    }

    public void setLogRRFile(File aLogRRFile) {
        logRRFile = aLogRRFile;
    }

    public File getLogPDFFile() {
        return logPDFFile;
    }

    public void setLogPDFFile(File aLogPDFFile) {
        logPDFFile = aLogPDFFile;
    }

    public int getPersonalMaxHR() {
        return personalMaxHR;
    }

    public void setPersonalMaxHR(int aPersonalMaxHR) {
        personalMaxHR = aPersonalMaxHR;
    }

    public int getPersonalZone1() {
        return personalZone1;
    }

    public void setPersonalZone1(int aPersonalZone1) {
        personalZone1 = aPersonalZone1;
    }

    public int getPersonalZone2() {
        return personalZone2;
    }

    public void setPersonalZone2(int aPersonalZone2) {
        personalZone2 = aPersonalZone2;
    }

    public int getPersonalZone3() {
        return personalZone3;
    }

    public void setPersonalZone3(int aPersonalZone3) {
        personalZone3 = aPersonalZone3;
    }

    public int getPersonalZone4() {
        return personalZone4;
    }

    public void setPersonalZone4(int aPersonalZone4) {
        personalZone4 = aPersonalZone4;
    }

    /**
     * Stores the reference as given; passing null clears any plot data set before.
     */
    public void setPlotData(@Nullable AHRMPlotData aPlotData) {
        mPlotData = aPlotData;
    }

    @Nullable
    public AHRMPlotData getPlotData() {
        return mPlotData;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AHRMRecord record = (AHRMRecord) o;

        // Only startTime is compared; duration, readings and files are ignored, so records are
        // matched by time alone.
        return startTime == record.startTime;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit start time into 32 bits by xoring its two halves, the same result as
        // Long.hashCode, keeping it consistent with equals.
        return (int) (startTime ^ (startTime >>> 32));
    }
}
