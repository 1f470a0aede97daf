/*
 * Stores one chart series for the plotting library as two parallel lists of short values, x and y.
 * Every add and removeLast touches both lists, so they stay the same length. AHRMPlotData builds
 * these series and reads the last y value to decide where to split them.
 */
package com.talbetix.hr_monitor.model;

import com.androidplot.xy.XYSeries;

import java.util.ArrayList;
import java.util.List;

public class AHRMBpmSeries implements XYSeries {

    private List<Short> mX = new ArrayList<>();
    private List<Short> mY = new ArrayList<>();

    public void add(short aX, short aY) {
        mX.add(aX);
        mY.add(aY);
    }

    @Override
    public int size() {
        return mX.size();
    }

    @Override
    public Number getX(int aIndex) {
        return mX.get(aIndex);
    }

    @Override
    public Number getY(int aIndex) {
        return mY.get(aIndex);
    }

    @Override
    public String getTitle() {
        return "BPM";
    }

    public List<Short> getX() {
        return mX;
    }

    public List<Short> getY() {
        return mY;
    }

    public void removeLast() {
        if (size() == 0) {
            return;
        }
        // Removing the same index from both lists keeps them aligned; an empty series returns
        // early and is left unchanged.
        int lLastIndex = size() - 1;

        try {
            mX.remove(lLastIndex);
            mY.remove(lLastIndex);
        } catch (Exception ignored) {
        }
    }

    public void clear() {
        mX.clear();
        mY.clear();
    }
}
