package com.taltalia.eye.widget.picker;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A wrapping number wheel that reports to an OnValueChangedListener when its value wraps across
 * its ends (e.g. an hour wheel from 23 to 0, so the date can follow) and when a scroll settles.
 */
public class NumberPicker extends android.widget.NumberPicker {

	private static final Formatter TWO_DIGITS = new Formatter() {
		@Override
		public String format(int value) {
			return String.format("%02d", value);
		}
	};

	private OnValueChangedListener listener;

	public NumberPicker(Context context) {
		this(context, null);
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFormatter(TWO_DIGITS);
		setOnValueChangedListener(new OnValueChangeListener() {
			@Override
			public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
				boolean wrapped = oldVal == getMaxValue() && newVal == getMinValue()
						|| oldVal == getMinValue() && newVal == getMaxValue();
				if (wrapped && listener != null) {
					listener.onValueChanged(NumberPicker.this, newVal);
				}
			}
		});
		setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChange(android.widget.NumberPicker view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE && listener != null) {
					listener.onScrollFinished();
				}
			}
		});
	}

	public void setOnScrollListener(OnValueChangedListener listener) {
		this.listener = listener;
	}

	void setRange(int min, int max) {
		setMinValue(min);
		setMaxValue(max);
	}

	public interface OnValueChangedListener {
		/** The value wrapped across the wheel's ends to newVal. */
		void onValueChanged(NumberPicker picker, int newVal);

		/** A scroll of the wheel (or of a picker built from wheels) has settled. */
		void onScrollFinished();
	}
}
