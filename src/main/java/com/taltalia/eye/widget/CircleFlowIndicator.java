/*
 * Draws a centred row of page dots sized from the display density, one dot per page, with the
 * current page's dot opaque and the rest faded. The owner calls setPageInfo when the page count
 * changes and setCurrentPage on each page change.
 */
package com.taltalia.eye.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page, with the current page filled.
 */
public class CircleFlowIndicator extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;
	private int pageCount;
	private int currentPage;

	public CircleFlowIndicator(Context context) {
		this(context, null);
	}

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 4 dp in pixels, for example 8 px at density 2.
		radius = 4 * getResources().getDisplayMetrics().density;
	}

	public void setPageInfo(int pageCount, int currentPage) {
		this.pageCount = pageCount;
		this.currentPage = currentPage;
		// A new count changes the measured width, so layout is requested as well as a redraw.
		requestLayout();
		invalidate();
	}

	public void setCurrentPage(int page) {
		currentPage = page;
		// The size stays the same, so only a redraw is needed.
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Each dot takes 4 radii of width; 3 pages at radius 8 give 96 px plus padding.
		int width = (int) (pageCount * radius * 4) + getPaddingLeft() + getPaddingRight();
		int height = (int) (radius * 2) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Dots are 4 radii apart and centred in the view.
		float x = (getWidth() - pageCount * radius * 4) / 2 + radius * 2;
		// Every dot's centre sits on the view's middle line.
		float y = getHeight() / 2f;
		for (int i = 0; i < pageCount; i++) {
			// Unselected dots are white at 0x66 alpha; a currentPage outside 0..pageCount-1 leaves
			// every dot faded.
			paint.setColor(i == currentPage ? Color.WHITE : 0x66FFFFFF);
			canvas.drawCircle(x + i * radius * 4, y, radius, paint);
		}
	}
}
