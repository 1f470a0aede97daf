package com.talbetix.hr_monitor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;

/**
 *  UI view for show current zone circumstance with vertical bars.
 */
public class AHRMZonesGraphView extends View {
    private Paint paintEnable;
    private Paint paintDisable;
    private final int MAX       = 100;
    private final int COUNT     = 20;
    private SparseArray<Rect>mRectMap = new SparseArray<>();
    private int level = 0;

    public AHRMZonesGraphView(Context context) {
        super(context);
    }

    public AHRMZonesGraphView(Context context, int color, LinearLayout ll, int percent)
    {
        super(context);

        // percent is read as a 0 to 100 scale split into 20 bars of 5 each: 47 lights 9 bars.
        // Values above 100 are clamped to 20.
        level = (int)(percent * COUNT / (double)MAX);
        if (level > COUNT) level = COUNT;

        // Rectangles with width and height
        int width = ll.getWidth();
        // The layout must already be measured, because its width and height are 0 before layout.
        int height = (int)(ll.getHeight() / (double)COUNT - 5);

        paintDisable = new Paint();
        // Unlit bars do not show.
        paintDisable.setColor(Color.TRANSPARENT);
        paintDisable.setStyle(Paint.Style.FILL);

        paintEnable = new Paint();
        paintEnable.setColor(color);
        paintEnable.setStyle(Paint.Style.FILL);

        // Set initial sizes
        int step = height + 5;
        int ll_top = ll.getHeight() - height;
        int ll_bot = ll.getHeight();

        // Fill the rectangle map
        for (int i = 0; i < COUNT; i++, ll_top -= step, ll_bot -= step)
            mRectMap.put(i, new Rect(0, ll_top, width, ll_bot));

    }

    @Override
    public void onDraw(Canvas canvas) {

        for (int i = 0; i < COUNT; i++) {
            Rect rect = mRectMap.get(i);
            if (i < level)
                canvas.drawRect(rect, paintEnable);
            else
                canvas.drawRect(rect, paintDisable);
        }
    }
}
