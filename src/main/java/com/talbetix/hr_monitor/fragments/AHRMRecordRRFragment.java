/*
 * Draws a scatter plot of consecutive RR intervals, where each point puts one interval on the x
 * axis and the next one on the y axis. onCreateView inflates the layout, and initRRPlot styles the
 * chart with both axes fixed at 600–1200 ms. updateData then rebuilds one series from the latest
 * intervals and moves both axes together through the inner Boundaries class. Boundaries shifts a
 * 600 ms window that is kept in the minBoundary and maxBoundary fields across calls. updateData
 * does nothing until the plot has been created.
 */
package com.talbetix.hr_monitor.fragments;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidplot.ui.AnchorPosition;
import com.androidplot.ui.XLayoutStyle;
import com.androidplot.ui.YLayoutStyle;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYStepMode;
import com.talbetix.hr_monitor.R;
import com.talbetix.hr_monitor.model.AHRMStrapData;
import com.talbetix.hr_monitor.util.AHRMLocale;
import com.talbetix.hr_monitor.util.AHRMUtil;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for displaying of third panel.
 */
public class AHRMRecordRRFragment extends Fragment {

    private View mRootView;
    private XYPlot mPlot;
    private LineAndPointFormatter mFormatter;
    private SimpleXYSeries mSeries;

    /**
     * The window is always 600 ms wide and starts at 600–1200. It may move only within 200–1800.
     * At most DOT_COUNT points are plotted.
     */
    private static final int DEFAULT_BOUNDARY_LEN = 600;
    private static final int DEFAULT_BOUNDARY_MIN = 600;
    private static final int DEFAULT_BOUNDARY_MAX = 1200;
    private static final int MIN_BOUNDARY = 200;
    private static final int MAX_BOUNDARY = 1800;
    private static final int DOT_COUNT = 60;

    /**
     * These fields outlive each updateData call, so the window moves only when new data leaves it.
     * The initializer below sets them to the default window.
     */
    private int minBoundary;
    private int maxBoundary;

    {
        minBoundary = DEFAULT_BOUNDARY_MIN;
        maxBoundary = DEFAULT_BOUNDARY_MAX;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_record_rr, container, false);
        initRRPlot();

        return mRootView;
    }

    private void initRRPlot() {
        mPlot = mRootView.findViewById(R.id.rrChart);

        // Null paints remove the chart background and border, leaving only axes, labels and
        // points.
        mPlot.setBackgroundPaint(null);
        mPlot.setBorderPaint(null);
        mPlot.getGraphWidget()
                .setPadding(AHRMUtil.dpToPx(20), AHRMUtil.dpToPx(5), AHRMUtil.dpToPx(20), AHRMUtil.dpToPx(20));
        mPlot.getGraphWidget().setBackgroundPaint(null);
        mPlot.getGraphWidget().setGridBackgroundPaint(null);
        mPlot.getLegendWidget().setVisible(false);

        Paint gridPaint = new Paint();
        gridPaint.setColor(getResources().getColor(R.color.colorPrimary));
        gridPaint.setStrokeWidth(AHRMUtil.dpToPx(1));
        mPlot.getGraphWidget().setDomainOriginLinePaint(gridPaint);
        mPlot.getGraphWidget().setRangeOriginLinePaint(gridPaint);

        mPlot.getRangeLabelWidget().setText("RR n+1 (ms)");
        mPlot.getRangeLabelWidget().setWidth(AHRMUtil.dpToPx(25));
        mPlot.getRangeLabelWidget().setHeight(AHRMUtil.dpToPx(100));
        mPlot.getRangeLabelWidget().getLabelPaint().setTextSize(AHRMUtil.dpToPx(8));
        mPlot.getRangeLabelWidget().getLabelPaint().setColor(getResources().getColor(R.color.colorPrimary));
        mPlot.getRangeLabelWidget().getLabelPaint().setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        mPlot.getDomainLabelWidget().setText("RR n (ms)");
        mPlot.getDomainLabelWidget().setWidth(AHRMUtil.dpToPx(100));
        mPlot.getDomainLabelWidget().setHeight(AHRMUtil.dpToPx(25));
        mPlot.getDomainLabelWidget().getLabelPaint().setTextSize(AHRMUtil.dpToPx(8));
        mPlot.getDomainLabelWidget().getLabelPaint().setColor(getResources().getColor(R.color.colorPrimary));
        mPlot.getDomainLabelWidget().getLabelPaint().setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        // Anchors the x-axis title at the bottom centre of the chart.
        mPlot.getDomainLabelWidget().position(0, XLayoutStyle.ABSOLUTE_FROM_CENTER, 0,
                YLayoutStyle.RELATIVE_TO_BOTTOM, AnchorPosition.BOTTOM_MIDDLE);

        mPlot.getGraphWidget().getRangeLabelPaint().setTextSize(AHRMUtil.dpToPx(8));
        mPlot.getGraphWidget().getDomainLabelPaint().setTextSize(AHRMUtil.dpToPx(8));
        mPlot.getGraphWidget().getRangeLabelPaint().setColor(getResources().getColor(R.color.colorPrimary));
        mPlot.getGraphWidget().getDomainLabelPaint().setColor(getResources().getColor(R.color.colorPrimary));

        // set y-axis
        mPlot.setRangeBoundaries(DEFAULT_BOUNDARY_MIN, BoundaryMode.FIXED, DEFAULT_BOUNDARY_MAX, BoundaryMode.FIXED);
        // A 200 ms step matches calcBoundaries, which only produces window edges that are
        // multiples of 200, so grid lines always fall on the edges.
        mPlot.setRangeStep(XYStepMode.INCREMENT_BY_VAL, 200);
        // Labels are whole milliseconds with a trailing space. parseObject returns null because
        // axis labels are only formatted, never parsed.
        mPlot.setRangeValueFormat(new Format() {
            @Override
            public StringBuffer format(Object obj, @NonNull StringBuffer toAppendTo, @NonNull FieldPosition pos) {
                int i = ((Number) obj).intValue();
                return new StringBuffer(String.format(AHRMLocale.getDefault(), "%d ", i));
            }

            @Override
            public Object parseObject(String source, @NonNull ParsePosition pos) {
                return null;
            }
        });

        // set x-axis
        mPlot.setDomainValueFormat(new Format() {
            @Override
            public StringBuffer format(Object obj, @NonNull StringBuffer toAppendTo, @NonNull FieldPosition pos) {
                int i = ((Number) obj).intValue();
                return new StringBuffer(String.format(AHRMLocale.getDefault(), "%d ", i));
            }

            @Override
            public Object parseObject(String source, @NonNull ParsePosition pos) {
                return null;
            }
        });

        // The x axis uses the same bounds as the y axis, so both axes always cover the same range.
        mPlot.setDomainBoundaries(DEFAULT_BOUNDARY_MIN, BoundaryMode.FIXED, DEFAULT_BOUNDARY_MAX, BoundaryMode.FIXED);
        mPlot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 200);

        // With transparent line and fill paints only the vertices show, which turns the series
        // into a scatter of dots.
        mFormatter = new LineAndPointFormatter();
        mFormatter.getLinePaint().setColor(Color.TRANSPARENT);
        mFormatter.getFillPaint().setColor(Color.TRANSPARENT);
        mFormatter.getVertexPaint().setColor(getResources().getColor(R.color.colorPlotLine));
        mFormatter.getVertexPaint().setStrokeWidth(AHRMUtil.dpToPx(3));

        mPlot.redraw();
    }

    /**
     * Updates the plot with new data.
     *
     * @param strapData new {@link AHRMStrapData}
     */
    public void updateData(final AHRMStrapData strapData) {

        // mPlot is null until onCreateView has run initRRPlot.
        if (mPlot == null) {
            return;
        }

        if (strapData == null) {
            return;
        }

        List<Integer> rrIntervalList = strapData.getRrIntervalList();
        if (rrIntervalList == null) {
            return;
        }
        if (rrIntervalList.isEmpty()) {
            return;
        }

        // rrList holds the y values (each interval), and rrPreviousList holds the x values (the
        // interval just before it).
        List<Integer> rrList = new ArrayList<>();
        List<Integer> rrPreviousList = new ArrayList<>();

        // With more than 60 intervals only the last 60 are plotted. The start index is at least 1,
        // so i - 1 is always valid. For example, with 100 intervals, indexes 40..99 are paired
        // with 39..98.
        if (rrIntervalList.size() > DOT_COUNT) {
            for (int i = rrIntervalList.size() - DOT_COUNT; i < rrIntervalList.size(); i++) {
                rrList.add(rrIntervalList.get(i));
                rrPreviousList.add(rrIntervalList.get(i - 1));
            }
        } else {
            // The first interval has no predecessor, so it is paired with itself and lands on the
            // diagonal. For example, [800, 850] gives the points (800, 800) and (800, 850).
            rrList.add(rrIntervalList.get(0));
            rrPreviousList.add(rrIntervalList.get(0));
            for (int i = 1; i < rrIntervalList.size(); i++) {
                rrList.add(rrIntervalList.get(i));
                rrPreviousList.add(rrIntervalList.get(i - 1));
            }
        }

        // The old series is removed so the plot only ever holds the newest set of points.
        if (mSeries != null) {
            mPlot.removeSeries(mSeries);
        }

        // turn the above arrays into XYSeries':
        mSeries = new SimpleXYSeries(rrPreviousList, rrList, null);
        mPlot.addSeries(mSeries, mFormatter); // add a new series' to the xyPlot:

        // The window is derived from the y values only, then applied to both axes.
        Boundaries boundaries = new Boundaries(rrList);
        mPlot.setRangeBoundaries(boundaries.getMinBoundary(), BoundaryMode.FIXED, boundaries.getMaxBoundary(), BoundaryMode.FIXED);
        mPlot.setDomainBoundaries(boundaries.getMinBoundary(), BoundaryMode.FIXED, boundaries.getMaxBoundary(), BoundaryMode.FIXED);
        mPlot.redraw();
    }

    /**
     * Returns 0 for a null or empty list. Boundaries checks for those cases before calling it.
     */
    private int getMin(final List<Integer> list) {
        if (list == null) {
            return 0;
        }
        if (list.isEmpty()) {
            return 0;
        }

        int min = list.get(0);
        for (int e : list) {
            if (e < min) {
                min = e;
            }
        }
        return min;
    }

    private int getMax(final List<Integer> list) {
        if (list == null) {
            return 0;
        }
        if (list.isEmpty()) {
            return 0;
        }

        int max = list.get(0);
        for (int e : list) {
            if (e > max) {
                max = e;
            }
        }
        return max;
    }

    /**
     * As an inner class, Boundaries reads and writes the fragment's minBoundary and maxBoundary.
     * Constructing one therefore moves the window the fragment keeps, and the getters return those
     * shared fields.
     */
    private class Boundaries {

        public Boundaries(List<Integer> list) {
            calcBoundaries(list);
        }

        /**
         * Calculating of pseudo-linear boundaries
         *
         * @param list {@link List<Integer>} RR intervals, min = 200, max = 1800
         */
        public void calcBoundaries(List<Integer> list) {
            // On null or empty input the window stays where it was.
            if (list == null) {
                return;
            }
            if (list.isEmpty()) {
                return;
            }

            int min = getMin(list);
            int max = getMax(list);
            int count = list.size();

            // The data counts as decreasing when the last value is at or below the integer
            // midpoint of min and max. For example, min 500 and max 900 give a midpoint of 700, so
            // a last value of 650 counts as decreasing.
            boolean isDecreasing = !(list.get(count - 1) > min + (max - min) / 2);

            // The window moves only when data falls outside it, and only toward the side the
            // latest value points. Data outside on the other side leaves the window unchanged.
            if (min < minBoundary || max > maxBoundary) {
                if (min < minBoundary && isDecreasing) {
                    // The lower edge snaps down to a multiple of 200. For example, min 530 gives m
                    // = 130, a new min of 400 and a new max of 1000.
                    int m = min % 200;
                    minBoundary = min - m;
                    maxBoundary = minBoundary + DEFAULT_BOUNDARY_LEN;
                } else if (max > maxBoundary && !isDecreasing) {
                    // The upper edge snaps up past max to the next multiple of 200. For example,
                    // max 1310 gives a new max of 1400 and a new min of 800.
                    int m = max % 200;
                    maxBoundary = max - m + 200;
                    minBoundary = maxBoundary - DEFAULT_BOUNDARY_LEN;
                }
            }
            // The window is clamped into 200–1800 while keeping its 600 ms width. For example, min
            // 150 first snaps to 0, then is clamped to 200–800.
            if (minBoundary < MIN_BOUNDARY) {
                minBoundary = MIN_BOUNDARY;
                maxBoundary = minBoundary + DEFAULT_BOUNDARY_LEN;
            }
            if (maxBoundary > MAX_BOUNDARY) {
                maxBoundary = MAX_BOUNDARY;
                minBoundary = maxBoundary - DEFAULT_BOUNDARY_LEN;
            }
        }

        public int getMaxBoundary() {
            return maxBoundary;
        }

        public int getMinBoundary() {
            return minBoundary;
        }
    }
}
