/*
 * Splits a stream of BPM readings into separate chart series so that runs of zero readings break
 * the line. Each zero after a nonzero reading starts a new series holding one placeholder point,
 * which the next nonzero reading replaces. getLastSeries and getLastBpm let addBpmData see the
 * tail of the newest series.
 */
package com.talbetix.hr_monitor.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class AHRMPlotData {

    @NonNull
    private List<AHRMBpmSeries> mDataList = new ArrayList<>();

    public AHRMPlotData() {
    }

    /** Return true if new series created */
    public boolean addBpmData(int step, int bpm) {
        // Worked trace: (1,70) and (2,72) go into series A; (3,0) starts series B with a zero
        // point and returns true; (4,0) is dropped; (5,75) removes (3,0) and adds (5,75), so B
        // begins at step 5. Step and bpm are narrowed to short, so values above 32767 wrap.
        if (mDataList.isEmpty()) {
            AHRMBpmSeries lBpmSeries = new AHRMBpmSeries();
            lBpmSeries.add((short) step, (short) bpm);
            mDataList.add(lBpmSeries);
            return true;
        }

        AHRMBpmSeries lLastBpmSeries = getLastSeries();
        int lLastBpm = getLastBpm(lLastBpmSeries);

        if (lLastBpm == 0 && bpm == 0) {
            // No BPM data dropped
            return false;
        }

        if (bpm == 0) {
            // Create Last BPM series
            AHRMBpmSeries lBpmSeries = new AHRMBpmSeries();
            lBpmSeries.add((short) step, (short) bpm);
            mDataList.add(lBpmSeries);
            return true;
        }

        if (lLastBpmSeries != null) {

            if (lLastBpm == 0) {
                // Remove last BMP fake value
                lLastBpmSeries.removeLast();
            }

            // Add New BPM value to last series
            lLastBpmSeries.add((short) step, (short) bpm);
        }

        return false;
    }

    /**
     * Return BPM integer value from last series
     */
    private int getLastBpm(AHRMBpmSeries aLastBpmSeries) {
        if (aLastBpmSeries == null) {
            // -1 means there is no previous point, so neither zero test matches and a nonzero
            // reading is added normally.
            return -1;
        }

        if (aLastBpmSeries.size() == 0) {
            return -1;
        }

        int lLastIndex = aLastBpmSeries.size() - 1;

        return aLastBpmSeries.getY(lLastIndex).intValue();
    }


    @Nullable
    public AHRMBpmSeries getLastSeries() {

        if (mDataList.isEmpty()) {
            return null;
        }

        int lLastIndex = mDataList.size() - 1;

        try {
            return mDataList.get(lLastIndex);
        } catch (Exception ignored) {
        }

        return null;
    }

    @NonNull
    public List<AHRMBpmSeries> getDataList() {
        return mDataList;
    }

    public void clear() {
        mDataList.clear();
    }
}
