/*
 * Paints heart-rate zones as horizontal coloured bands across the view, with a higher rate placed
 * higher. A rate hr maps to y = mHeight - (hr - 40) * mHeight / 180, so the view spans 40 to 220
 * bpm. A constructor takes the size from its layout params, initZones turns the maximum rate and
 * four percentage thresholds into boundary rectangles, and onDraw fills the bands between those
 * boundaries over the zone 0 background. The thresholds come either from AHRMDataStorage or from
 * constructor arguments.
 */
package com.talbetix.hr_monitor.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.widget.RelativeLayout;

import com.talbetix.hr_monitor.R;
import com.talbetix.hr_monitor.storage.AHRMDataStorage;

@SuppressLint("ViewConstructor")
public class AHRMPlotZonesView extends View {

    /**
     * Rate drawn at the bottom edge; the 180 bpm scale above it puts 220 at the top edge.
     */
    private static final int LOW_HR = 40;

    private Paint mZone1Paint;
    private Paint mZone2Paint;
    private Paint mZone3Paint;
    private Paint mZone4Paint;
    private int mWidth;
    private int mHeight;
    /**
     * Only the top and bottom of these rectangles are read, as y boundaries in onDraw.
     */
    private RectF zone1Rect;
    private RectF zone2Rect;
    private RectF zone3Rect;
    private RectF zone4Rect;

    private static final int START_Y = 25;

    public AHRMPlotZonesView(Context context)
    {
        super(context);
    }

    public AHRMPlotZonesView(Context context, RelativeLayout.LayoutParams params, float x, float y)
    {
        super(context);
        // The size comes from the layout params, not from measurement, and it must be set before
        // initZones, which scales every boundary by it.
        mHeight = params.height;
        mWidth = params.width;
        setLayoutParams(params);
        setX((int)x);
        setY((int)y);

        // Initialize rectangles of the zones.
        initZones();


        int colorZone1;
        int colorZone2;
        int colorZone3;
        int colorZone4;
        int colorZone0;

        // Context.getColor exists only from API 23, so older versions use Resources.getColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            colorZone0 = context.getColor(R.color.colorProgressZone0);
            colorZone1 = context.getColor(R.color.colorProgressZone1);
            colorZone2 = context.getColor(R.color.colorProgressZone2);
            colorZone3 = context.getColor(R.color.colorProgressZone3);
            colorZone4 = context.getColor(R.color.colorProgressZone4);
        } else {
            colorZone0 = context.getResources().getColor(R.color.colorProgressZone0);
            colorZone1 = context.getResources().getColor(R.color.colorProgressZone1);
            colorZone2 = context.getResources().getColor(R.color.colorProgressZone2);
            colorZone3 = context.getResources().getColor(R.color.colorProgressZone3);
            colorZone4 = context.getResources().getColor(R.color.colorProgressZone4);
        }
        mZone1Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mZone1Paint.setStyle(Paint.Style.FILL);
        mZone1Paint.setColor(colorZone1);

        mZone2Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mZone2Paint.setStyle(Paint.Style.FILL);
        mZone2Paint.setColor(colorZone2);

        mZone3Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mZone3Paint.setStyle(Paint.Style.FILL);
        mZone3Paint.setColor(colorZone3);

        mZone4Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mZone4Paint.setStyle(Paint.Style.FILL);
        mZone4Paint.setColor(colorZone4);
        // The zone 0 colour fills the background, which shows below the zone 1 line and above the
        // maximum rate.
        setBackgroundColor(colorZone0);

        invalidate();
    }

    /**
     * Takes the maximum rate and thresholds as arguments instead of reading them from storage; the
     * rest repeats the previous constructor.
     */
    public AHRMPlotZonesView(Context context, RelativeLayout.LayoutParams params, float x, float y, int maxHr, int t1, int t2, int t3, int t4)
    {
        super(context);
        mHeight = params.height;
        mWidth = params.width;
        setLayoutParams(params);
        setX((int)x);
        setY((int)y);

        // Initialize rectangles of the zones.
        initZones(maxHr, t1, t2, t3, t4);


        int colorZone1;
        int colorZone2;
        int colorZone3;
        int colorZone4;
        int colorZone0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            colorZone0 = context.getColor(R.color.colorProgressZone0);
            colorZone1 = context.getColor(R.color.colorProgressZone1);
            colorZone2 = context.getColor(R.color.colorProgressZone2);
            colorZone3 = context.getColor(R.color.colorProgressZone3);
            colorZone4 = context.getColor(R.color.colorProgressZone4);
        } else {
            colorZone0 = context.getResources().getColor(R.color.colorProgressZone0);
            colorZone1 = context.getResources().getColor(R.color.colorProgressZone1);
            colorZone2 = context.getResources().getColor(R.color.colorProgressZone2);
            colorZone3 = context.getResources().getColor(R.color.colorProgressZone3);
            colorZone4 = context.getResources().getColor(R.color.colorProgressZone4);
        }
        mZone1Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mZone1Paint.setStyle(Paint.Style.FILL);
        mZone1Paint.setColor(colorZone1);

        mZone2Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mZone2Paint.setStyle(Paint.Style.FILL);
        mZone2Paint.setColor(colorZone2);

        mZone3Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mZone3Paint.setStyle(Paint.Style.FILL);
        mZone3Paint.setColor(colorZone3);

        mZone4Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mZone4Paint.setStyle(Paint.Style.FILL);
        mZone4Paint.setColor(colorZone4);
        setBackgroundColor(colorZone0);

        invalidate();
    }

    /**
     * Initialize the zone lines configure.
     * The config will be read from local database.
     */
    public void initZones()
    {
        int maxHr       = (Integer)AHRMDataStorage.restoreData("MAX_HR_KEY");
        // Each stored value is a percentage of maxHr. Subtracting it from 100 here, and the scaled
        // result from maxHr below, gives back that same percentage.
        int zone4       = 100 - (Integer)AHRMDataStorage.restoreData("ZONE4_KEY");
        int zone3       = 100 - (Integer)AHRMDataStorage.restoreData("ZONE3_KEY");
        int zone2       = 100 - (Integer)AHRMDataStorage.restoreData("ZONE2_KEY");
        int zone1       = 100 - (Integer)AHRMDataStorage.restoreData("ZONE1_KEY");

        // Top of the zone 4 band, at the maximum rate. With maxHr 190 and mHeight 360, (190 - 40)
        // * 360 / 180 = 300, so y = 60.
        int startPoint4 = mHeight - (maxHr - LOW_HR) * mHeight / 180;
        // A stored 60 with maxHr 190 gives zone4 = 40 and (int)(40 * 190 / 100.0) = 76. Then 190 -
        // 76 - 40 = 74, and 74 * 360 / 180 = 148, so y = 212, the line for 114 bpm. Integer
        // division truncates at each step.
        int endPoint4   = mHeight - (maxHr - (int)(zone4 * maxHr / 100.0) - LOW_HR) * mHeight / 180;
        int startPoint3 = mHeight - (maxHr - (int)(zone3 * maxHr / 100.0) - LOW_HR) * mHeight / 180;
        int startPoint2 = mHeight - (maxHr - (int)(zone2 * maxHr / 100.0) - LOW_HR) * mHeight / 180;
        int startPoint1 = mHeight - (maxHr - (int)(zone1 * maxHr / 100.0) - LOW_HR) * mHeight / 180;

        zone4Rect = new RectF(0, startPoint4, mWidth, endPoint4);
        // Zones 3, 2 and 1 are zero-height lines at their thresholds; only zone 4 has height.
        zone3Rect = new RectF(0, startPoint3, mWidth, startPoint3);
        zone2Rect = new RectF(0, startPoint2, mWidth, startPoint2);
        zone1Rect = new RectF(0, startPoint1, mWidth, startPoint1);
    }

    /**
     * Initialize the zone lines configure.
     * The config is taken from the given maximum heart rate and zone thresholds.
     */
    public void initZones(int maxHr, int t1, int t2, int t3, int t4)
    {
        int startPoint4 = mHeight - (maxHr - LOW_HR) * mHeight / 180;
        int endPoint4   = mHeight - (maxHr - (int)((100 - t4) * maxHr / 100.0) - LOW_HR) * mHeight / 180;
        int startPoint3 = mHeight - (maxHr - (int)((100 - t3) * maxHr / 100.0) - LOW_HR) * mHeight / 180;
        int startPoint2 = mHeight - (maxHr - (int)((100 - t2) * maxHr / 100.0) - LOW_HR) * mHeight / 180;
        int startPoint1 = mHeight - (maxHr - (int)((100 - t1) * maxHr / 100.0) - LOW_HR) * mHeight / 180;

        zone4Rect = new RectF(0, startPoint4, mWidth, endPoint4);
        zone3Rect = new RectF(0, startPoint3, mWidth, startPoint3);
        zone2Rect = new RectF(0, startPoint2, mWidth, startPoint2);
        zone1Rect = new RectF(0, startPoint1, mWidth, startPoint1);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Zone 1 fills from the zone 2 line down to the zone 1 line, since a higher rate sits
        // higher on the view.
        canvas.drawRect(0, zone2Rect.top, zone1Rect.right, zone1Rect.bottom, mZone1Paint);
        // Zone 2 spans from the zone 3 line to the zone 2 line.
        canvas.drawRect(0, zone3Rect.top, zone2Rect.right, zone2Rect.bottom, mZone2Paint);
        // Zone 3 runs from the zone 4 threshold, the bottom of zone4Rect, down to the zone 3 line.
        canvas.drawRect(0, zone4Rect.bottom, zone3Rect.right, zone3Rect.bottom, mZone3Paint);
        // Zone 4 is drawn from its own rectangle, from the maximum rate down to the zone 4
        // threshold.
        canvas.drawRect(0, zone4Rect.top, zone4Rect.right, zone4Rect.bottom, mZone4Paint);
    }
}
