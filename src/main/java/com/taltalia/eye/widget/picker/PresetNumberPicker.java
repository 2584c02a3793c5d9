package com.taltalia.eye.widget.picker;

import android.content.Context;
import android.util.AttributeSet;

/**
 * One digit wheel (0 to 9) of a preset number. It passes the wheel's scroll states to an
 * OnScrollListener and says when a scroll has settled.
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

	public void setOnScrollListener(final OnScrollListener listener) {
		setOnScrollListener(new android.widget.NumberPicker.OnScrollListener() {
			@Override
			public void onScrollStateChange(android.widget.NumberPicker view, int scrollState) {
				listener.onScrollStateChange(PresetNumberPicker.this, scrollState);
				if (scrollState == SCROLL_STATE_IDLE) {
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
