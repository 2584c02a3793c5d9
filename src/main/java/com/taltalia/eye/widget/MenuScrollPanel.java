/*
 * Relays every scroll change of the row to the listener set by setScrollListener. Only the new
 * left offset goes out. With no listener set, the row scrolls as a plain HorizontalScrollView.
 */
package com.taltalia.eye.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import app.play.listener.IntListener;

/**
 * Horizontal scroller for a bottom menu row. Every scroll reports the new horizontal offset.
 */
public class MenuScrollPanel extends HorizontalScrollView {

	private IntListener scrollListener;

	public MenuScrollPanel(Context context) {
		super(context);
	}

	public MenuScrollPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollListener(IntListener listener) {
		scrollListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollListener != null) {
			// Only l, the new horizontal offset, is passed on; the vertical and old offsets are
			// dropped.
			scrollListener.onCode(l);
		}
	}
}
