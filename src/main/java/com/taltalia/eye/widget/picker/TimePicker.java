package com.taltalia.eye.widget.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.tvviewer.eye.R;

import java.util.Calendar;

/**
 * Hour and minute wheels. The hour wheel has the id time_hours, so a listener can tell its wraps
 * (a day forward or back) from the others'.
 */
public class TimePicker extends LinearLayout {

	private final NumberPicker hourPicker;
	private final NumberPicker minutePicker;
	private NumberPicker.OnValueChangedListener listener;

	public TimePicker(Context context) {
		this(context, null);
	}

	public TimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		hourPicker = new NumberPicker(context);
		hourPicker.setRange(0, 23);
		hourPicker.setId(R.id.time_hours);
		minutePicker = new NumberPicker(context);
		minutePicker.setRange(0, 59);
		addView(hourPicker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(minutePicker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
	}

	public void setOnScrollListener(NumberPicker.OnValueChangedListener listener) {
		this.listener = listener;
		hourPicker.setOnScrollListener(listener);
		minutePicker.setOnScrollListener(listener);
	}

	/** Shows the calendar's time; the listener hears it as one settled scroll. */
	public void setCalendar(Calendar calendar) {
		hourPicker.setValue(calendar.get(Calendar.HOUR_OF_DAY));
		minutePicker.setValue(calendar.get(Calendar.MINUTE));
		if (listener != null) {
			listener.onScrollFinished();
		}
	}

	public int getHourOfDay() {
		return hourPicker.getValue();
	}

	public int getMinute() {
		return minutePicker.getValue();
	}
}
