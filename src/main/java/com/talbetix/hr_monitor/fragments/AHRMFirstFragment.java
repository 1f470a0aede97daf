/*
 * Draws a panel with a scatter plot of each RR interval against the one before it, plus heart
 * rate, percentage of a stored maximum, battery level, ΔRR and two zone bars. onCreateView
 * inflates the layout and configures the plot once, and each later showShortData call runs
 * updateData. updateData rebuilds the point series from the newest intervals, moves the shared
 * axis window and refreshes the labels. The window lives in the minBoundary and maxBoundary
 * fields, so it carries over between updates and shifts only when the data leaves it. resetData
 * blanks the labels, zone bars and series but keeps the window.
 */
package com.talbetix.hr_monitor.fragments;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.talbetix.hr_monitor.model.AHRMStrapZones;
import com.talbetix.hr_monitor.storage.AHRMDataStorage;
import com.talbetix.hr_monitor.util.AHRMLocale;
import com.talbetix.hr_monitor.util.AHRMUtil;
import com.talbetix.hr_monitor.views.AHRMZonesGraphView;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.List;

public class AHRMFirstFragment extends AHRMFragment
{
	/**
	 * Hard limits in ms for the axis window: after any shift the window is pulled back inside
	 * 200..1800.
	 */
	private static final int MIN_BOUNDARY         = 200;
	private static final int MAX_BOUNDARY         = 1800;
	/**
	 * Width of the axis window in ms. Every shift and every clamp keeps maxBoundary minus
	 * minBoundary at exactly this value.
	 */
	private static final int DEFAULT_BOUNDARY_LEN = 600;
	private static final int DEFAULT_BOUNDARY_MIN = 600;
	private static final int DEFAULT_BOUNDARY_MAX = 1200;

	/**
	 * At most this many points are plotted, and older intervals are dropped.
	 */
	private static final int DOT_COUNT            = 60;

	private SimpleXYSeries      mSeries;
	private LineAndPointFormatter mFormatter;
	private XYPlot              mPlot;
	/**
	 * Current axis window, shared by both axes and changed in place by Boundaries, so each update
	 * starts from the previous window rather than from the defaults.
	 */
	private int                 minBoundary       = DEFAULT_BOUNDARY_MIN;
	private int                 maxBoundary       = DEFAULT_BOUNDARY_MAX;

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		// mRootView must be set before initRRPlot runs, because that method looks the chart up
		// inside it.
		mRootView = inflater.inflate( R.layout.fragment_first, container, false );

		initRRPlot();

		return mRootView;
	}


	/**
	 * Full data updates leave this panel unchanged; only showShortData changes it.
	 */
	@Override
	public void showStrapData( AHRMStrapData data, AHRMStrapZones zones )
	{
	}

	@Override
	public void showShortData( AHRMStrapData shortData, AHRMStrapZones zones )
	{
		updateData( shortData, zones );
	}

	@Override
	public void resetData()
	{
		// Without an inflated view there is nothing to clear.
		if( mRootView == null )
			return;

		((TextView) mRootView.findViewById(R.id.battery_level)).setText( "" );
		((TextView) mRootView.findViewById(R.id.statistic_bpm_1)).setText( String.format( AHRMLocale.getDefault(), "%d", 0 ) );
		((TextView) mRootView.findViewById(R.id.statistic_rr_1)).setText( String.format(AHRMLocale.getDefault(), "\u0394RR = %d ms", 0) );
		((TextView) mRootView.findViewById(R.id.statistic_percentage_1)).setText(String.format(AHRMLocale.getDefault(), "%d %%", 0));

		LinearLayout zonesLeft  = mRootView.findViewById( R.id.zones_graph_left );
		LinearLayout zonesRight = mRootView.findViewById( R.id.zones_graph_right );

		zonesLeft.removeAllViewsInLayout();
		zonesRight.removeAllViewsInLayout();

		// mSeries stays set after it is removed, and the next updateData removes it again before
		// it adds a new series.
		if( mPlot != null && mSeries != null )
		{
			mPlot.removeSeries( mSeries );
			mPlot.redraw();
		}
	}

	private void initRRPlot()
	{
		mPlot = mRootView.findViewById( R.id.rrChart );
		mPlot.setBackgroundPaint( null );
		mPlot.setBorderPaint( null );
		mPlot.getGraphWidget().setPadding( AHRMUtil.dpToPx(20 ), AHRMUtil.dpToPx(20), AHRMUtil.dpToPx(20), AHRMUtil.dpToPx(20) );
		mPlot.getGraphWidget().setBackgroundPaint( null );
		mPlot.getGraphWidget().setGridBackgroundPaint( null );
		mPlot.getLegendWidget().setVisible( false );

		Paint paint = new Paint();
		paint.setColor( getResources().getColor( R.color.colorPrimary ));
		paint.setStrokeWidth( AHRMUtil.dpToPx( 1 ) );
		mPlot.getGraphWidget().setDomainOriginLinePaint( paint );
		mPlot.getGraphWidget().setRangeOriginLinePaint( paint );
		mPlot.getRangeLabelWidget().setText( "RR n+1 (ms)" );
		mPlot.getRangeLabelWidget().setWidth( AHRMUtil.dpToPx( 25 ) );
		mPlot.getRangeLabelWidget().setHeight( AHRMUtil.dpToPx( 100 ) );
		mPlot.getRangeLabelWidget().getLabelPaint().setTextSize( AHRMUtil.dpToPx( 10 ) );
		mPlot.getRangeLabelWidget().getLabelPaint().setColor(getResources().getColor(R.color.colorPrimary ));
		mPlot.getRangeLabelWidget().getLabelPaint().setTypeface( Typeface.create( Typeface.DEFAULT, Typeface.BOLD ) );
		mPlot.getDomainLabelWidget().setText( "RR n (ms)" );
		mPlot.getDomainLabelWidget().setWidth(AHRMUtil.dpToPx( 100 ));
		mPlot.getDomainLabelWidget().setHeight(AHRMUtil.dpToPx( 25 ));
		mPlot.getDomainLabelWidget().getLabelPaint().setTextSize(AHRMUtil.dpToPx( 10 ) );
		mPlot.getDomainLabelWidget().getLabelPaint().setColor( getResources().getColor( R.color.colorPrimary ));
		mPlot.getDomainLabelWidget().getLabelPaint().setTypeface( Typeface.create( Typeface.DEFAULT, Typeface.BOLD ) );
		mPlot.getDomainLabelWidget().position(
			0,
			XLayoutStyle.ABSOLUTE_FROM_CENTER,
			0,
			YLayoutStyle.RELATIVE_TO_BOTTOM,
			AnchorPosition.BOTTOM_MIDDLE
		);

		mPlot.getGraphWidget().getRangeLabelPaint().setTextSize( AHRMUtil.dpToPx( 10 ) );
		mPlot.getGraphWidget().getDomainLabelPaint().setTextSize( AHRMUtil.dpToPx( 10 ) );
		mPlot.getGraphWidget().getRangeLabelPaint().setColor( getResources().getColor( R.color.colorPrimary ) );
		mPlot.getGraphWidget().getDomainLabelPaint().setColor( getResources().getColor( R.color.colorPrimary ) );

		// Both axes start at the default 600..1200 ms window with grid steps of 200 ms, matching
		// the starting values of the window fields.
		mPlot.setRangeBoundaries( DEFAULT_BOUNDARY_MIN, BoundaryMode.FIXED, DEFAULT_BOUNDARY_MAX, BoundaryMode.FIXED );
		mPlot.setRangeStep( XYStepMode.INCREMENT_BY_VAL, 200.0 );
		mPlot.setRangeValueFormat( new Format()
		{
			@Override
			public StringBuffer format( Object o, @NonNull StringBuffer buffer, @NonNull FieldPosition position )
			{
				// Tick values arrive as Numbers and are shown as whole milliseconds. The buffer
				// passed in is not appended to; a new one is returned.
				int val = ((Number)o).intValue();
				return new StringBuffer( String.format( AHRMLocale.getDefault(), "%d ", val ) );
			}

			@Override
			public Object parseObject( String s, @NonNull ParsePosition parsePosition ) {
				return null;
			}
		});

		mPlot.setDomainValueFormat( new Format()
		{
			@Override
			public StringBuffer format( Object o, @NonNull StringBuffer buffer, @NonNull FieldPosition position )
			{
				int val = ((Number)o).intValue();
				return new StringBuffer( String.format( AHRMLocale.getDefault(), "%d ", val ) );
			}

			@Override
			public Object parseObject( String s, @NonNull ParsePosition parsePosition ) {
				return null;
			}
		});

		mPlot.setDomainBoundaries( DEFAULT_BOUNDARY_MIN, BoundaryMode.FIXED, DEFAULT_BOUNDARY_MAX, BoundaryMode.FIXED );
		mPlot.setDomainStep( XYStepMode.INCREMENT_BY_VAL, 200.0 );

		mFormatter = new LineAndPointFormatter();
		// Line and fill are transparent, so only the vertices show and the series appears as
		// separate scatter points.
		mFormatter.getLinePaint().setColor( Color.TRANSPARENT );
		mFormatter.getFillPaint().setColor( Color.TRANSPARENT );
		mFormatter.getVertexPaint().setColor( getResources().getColor( R.color.colorPrimaryDark ) );
		mFormatter.getVertexPaint().setStrokeWidth( AHRMUtil.dpToPx( 6 ) );

		mPlot.redraw();
	}

	/**
	 * Relies on initRRPlot having run. It returns with no change when the plot, the data or the
	 * interval list is missing or empty.
	 */
	public void updateData( AHRMStrapData data, AHRMStrapZones zones )
	{
		if( mPlot == null )
			return;

		if( data == null )
			return;

		List<Integer> rrList = data.getRrIntervalList();
		if( rrList == null )
			return;

		if( rrList.isEmpty() ) {
			return;
		}

		List<Integer> currentRR = new ArrayList<>();
		List<Integer> previousRR = new ArrayList<>();

		// With more than DOT_COUNT intervals, only the newest 60 become points, each paired with
		// the interval before it. For size 100, i runs 40..99 and the previous values come from
		// 39..98, so i-1 never drops below 0.
		if( rrList.size() > DOT_COUNT )
		{
			for( int i = rrList.size() - DOT_COUNT; i < rrList.size(); i++ )
			{
				currentRR.add( rrList.get( i ) );
				previousRR.add( rrList.get( i-1 ) );
			}
		}
		else // smaller
		{
			// With 60 or fewer intervals, the first one has no predecessor and is paired with
			// itself, so n intervals still give n points. For [800, 820] the points are (800,800)
			// and (800,820).
			currentRR.add( rrList.get( 0 ) );
			previousRR.add( rrList.get( 0 ) );

			for( int i = 1; i < rrList.size(); i++ )
			{
				currentRR.add( rrList.get( i ) );
				previousRR.add( rrList.get( i-1 ) );
			}
		}

		if( mSeries != null )
			mPlot.removeSeries( mSeries );

		// The x values are the previous intervals and the y values the current ones, matching the
		// axis labels RR n and RR n+1.
		mSeries = new SimpleXYSeries( previousRR, currentRR, null );
		mPlot.addSeries( mSeries, mFormatter );

		// The window is computed from the current intervals only and applied to both axes, so both
		// axes always show the same ms range.
		Boundaries boundaries = new Boundaries( currentRR );
		mPlot.setRangeBoundaries( boundaries.getMinBoundary(), BoundaryMode.FIXED, boundaries.getMaxBoundary(), BoundaryMode.FIXED );
		mPlot.setDomainBoundaries( boundaries.getMinBoundary(), BoundaryMode.FIXED, boundaries.getMaxBoundary(), BoundaryMode.FIXED );

		mPlot.redraw();

		// update labels from strap data
		if (mRootView == null) {
			return;
		}

		// The stored maximum heart rate turns bpm into a percentage. A value of zero leaves
		// percent at 0 and avoids a division by zero.
		int maxHR = (Integer) AHRMDataStorage.restoreData( "MAX_HR_KEY" );

		int percent = 0;
		if (maxHR != 0 ) {
			// The division is done in double and then rounded: bpm 150 with maxHR 190 gives 78.95,
			// shown as 79 %.
			double p = (double) data.getBpm() / maxHR * 100;
			 percent = (int) Math.round(p);
		}

		((TextView)mRootView.findViewById( R.id.statistic_bpm_1 )).setText( String.format( AHRMLocale.getDefault(), "%d", data.getBpm() ) );
		((TextView)mRootView.findViewById( R.id.statistic_percentage_1)).setText(String.format( AHRMLocale.getDefault(), "%d %%", percent ) );

		// A battery value of 0 blanks the label instead of showing 0 %.
		int battery = data.getBattery();
		((TextView)mRootView.findViewById( R.id.battery_level )).setText(
			battery == 0 ? ""
			: String.format( AHRMLocale.getDefault(), "%s %d %%", getString( R.string.battery_level ), battery )
		);

		((TextView)mRootView.findViewById( R.id.statistic_rr_1)).setText(String.format(AHRMLocale.getDefault(), "\u0394RR = %d ms", data.getDeltaRR()));

		// zones update
		LinearLayout zonesLeft  = mRootView.findViewById( R.id.zones_graph_left );
		LinearLayout zonesRight = mRootView.findViewById( R.id.zones_graph_right );

		// Old bars are removed first, so each update leaves exactly one zone bar per side.
		zonesLeft.removeAllViewsInLayout();
		zonesRight.removeAllViewsInLayout();

		// Both sides get the same bar, built from the zone colour for the current bpm and the same
		// percent.
		zonesLeft.addView(  new AHRMZonesGraphView( getActivity(), zones.getZoneColorPanel( data.getBpm() ), zonesLeft, percent ) );
		zonesRight.addView( new AHRMZonesGraphView( getActivity(), zones.getZoneColorPanel( data.getBpm() ), zonesRight, percent ) );
	}

	/**
	 * Returns 0 for a null or empty list. calcBoundaries, its caller here, checks for that case
	 * before calling it.
	 */
	private int getMin( List<Integer> list )
	{
		if( list == null )
			return 0;

		if( list.isEmpty() )
			return 0;

		int min = list.get( 0 );

		for( Integer el : list )
		{
			if( el < min )
				min = el;
		}

		return min;
	}

	private int getMax( List<Integer> list )
	{
		if( list == null )
			return 0;

		if( list.isEmpty() )
			return 0;

		int max = list.get( 0 );

		for( Integer el : list )
		{
			if( el > max )
				max = el;
		}

		return max;
	}

	/**
	 * Writes to the fragment's minBoundary and maxBoundary fields, so constructing one moves the
	 * plot window as a side effect. The getters only read those fields.
	 */
	private class Boundaries
	{
		public Boundaries( List<Integer> data )
		{
			calcBoundaries( data );
		}

		public void calcBoundaries( List<Integer> data )
		{
			if( data == null || data.isEmpty() )
				return;

			int min = getMin( data );
			int max = getMax( data );

			// top stays true when the newest interval is at or below the midpoint of min..max,
			// found with integer division. This decides which way a shift may go.
			boolean top = true;
			if( data.get( data.size()-1 ) > ( max - min ) / 2 + min )
				top = false;

			// The window moves down only when the data dips below it and the newest value sits
			// low. It moves up only when the data rises above it and the newest value sits high.
			// Otherwise it stays put even if some points lie outside it.
			if( min < minBoundary || max > maxBoundary )
			{
				if( min < minBoundary && top )
				{
					// Snaps down to a multiple of 200. For data 450..900 ending at 500, the
					// midpoint is 675, so top is true, and min 450 gives a window of 400..1000.
					minBoundary = min - min % 200;
					maxBoundary = minBoundary + DEFAULT_BOUNDARY_LEN;
				}
				else if( max > maxBoundary && !top )
				{
					// Snaps up to the next multiple of 200 above max. For data 800..1350 ending at
					// 1300, the midpoint is 1075, so top is false, and the window becomes
					// 800..1400. A max of exactly 1400 would give 1600.
					maxBoundary = max - ( max % 200 ) + 200;
					minBoundary = maxBoundary - DEFAULT_BOUNDARY_LEN;
				}
			}

			// The clamps keep the window within 200..1800 and keep its width at 600. For example,
			// a window shifted to 0..600 becomes 200..800.
			if( minBoundary < MIN_BOUNDARY )
			{
				minBoundary = MIN_BOUNDARY;
				maxBoundary = minBoundary + DEFAULT_BOUNDARY_LEN;
			}

			if( maxBoundary > MAX_BOUNDARY )
			{
				maxBoundary = MAX_BOUNDARY;
				minBoundary = maxBoundary - DEFAULT_BOUNDARY_LEN;
			}
		}

		public int getMaxBoundary()
		{
			return maxBoundary;
		}

		public int getMinBoundary()
		{
			return minBoundary;
		}
	}
}
