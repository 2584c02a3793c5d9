package com.taltalia.eye.widget.picker;

import android.content.Context;
import android.util.AttributeSet;

/**
 * One digit wheel (0 to 9) of a preset number. It passes the wheel's scroll states to an
 * OnScrollListener and says when a scroll has settled, or a tap has changed the digit.
 */
public class PresetNumberPicker extends android.widget.NumberPicker {

	public PresetNumberPicker(Context context) {
		this(context, null);
	}

	public PresetNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMinValue(0);
		setMaxValue(9);
	}

	/** A tap changes the digit with no scroll state; a change while idle is the end of one. */
	private boolean scrolling;

	public void setOnScrollListener(final OnScrollListener listener) {
		setOnScrollListener(new android.widget.NumberPicker.OnScrollListener() {
			@Override
			public void onScrollStateChange(android.widget.NumberPicker view, int scrollState) {
				scrolling = scrollState != SCROLL_STATE_IDLE;
				listener.onScrollStateChange(PresetNumberPicker.this, scrollState);
				if (scrollState == SCROLL_STATE_IDLE) {
					listener.onScrollFinished();
				}
			}
		});
		setOnValueChangedListener(new OnValueChangeListener() {
			@Override
			public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
				if (!scrolling) {
					listener.onScrollFinished();
				}
			}
		});
	}

	public interface OnScrollListener {
		void onScrollStateChange(PresetNumberPicker picker, int scrollState);

		void onScrollFinished();
	}
}
