/*
 * Draws two equal white rectangles side by side, the left one filled and the right one outlined,
 * sized from the parent view's width and height rather than its own.
 */
package com.taltalia.eye.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PlaybackTitleView extends View {

    public Paint strokePaint = new Paint();
    public Paint fillPaint = new Paint();
    private int viewWidth;
    private int viewHeight;

    public PlaybackTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Reads the parent's size on every draw. A 300 by 60 parent gives a fill from (30,10) to
        // (150,50) and an outline from (150,10) to (270,50); a parent that is not a View fails the
        // cast.
        View parentView = (View) getParent();
        viewWidth = parentView.getWidth();
        viewHeight = parentView.getHeight();

        fillPaint.setColor(Color.WHITE);
        canvas.drawRect(viewWidth / 10, viewHeight / 6, viewWidth / 2, viewHeight * 5 / 6, fillPaint);

        strokePaint.setColor(Color.WHITE);
        canvas.drawRect(viewWidth / 2, viewHeight / 6, viewWidth * 9 / 10, viewHeight * 5 / 6,
                strokePaint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
