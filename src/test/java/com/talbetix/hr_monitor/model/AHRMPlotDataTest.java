/*
 * Checks how AHRMPlotData groups readings into series: addBpmData returns true when a reading
 * opens a new series, a zero reading ends the current one and leaves a one-point placeholder, and
 * the next nonzero reading overwrites that placeholder instead of adding a point.
 */
package com.talbetix.hr_monitor.model;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AHRMPlotDataTest {

    @Test
    public void zerosSplitTheSeriesAndTheNextReadingReplacesThePlaceholder() {
        AHRMPlotData plot = new AHRMPlotData();
        assertTrue(plot.addBpmData(0, 70));
        assertFalse(plot.addBpmData(1, 72));
        assertTrue(plot.addBpmData(2, 0));
        assertFalse(plot.addBpmData(3, 0));
        assertEquals(2, plot.getDataList().size());
        assertEquals(1, plot.getLastSeries().size());

        assertFalse(plot.addBpmData(4, 75));
        AHRMBpmSeries last = plot.getLastSeries();
        assertEquals(1, last.size());
        assertEquals(4, last.getX(0).intValue());
        assertEquals(75, last.getY(0).intValue());
        assertEquals(2, plot.getDataList().get(0).size());
    }
}
