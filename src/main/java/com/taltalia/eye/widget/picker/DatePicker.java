/*
 * Lays out three equal-width wheels and listens to each one itself. Wrap and settle events go on
 * to the single listener set by setOnScrollListener. Whenever a wheel settles or setCalendar runs,
 * fitDays works out the month's length from the year and month wheels and sets it as the day
 * wheel's maximum, so 29 February appears only in leap years.
 */
package com.taltalia.eye.widget.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.Calendar;

/**
 * Year, month and day wheels. The day wheel always ends at the length of the chosen month.
 */
public class DatePicker extends LinearLayout implements NumberPicker.OnValueChangedListener {

	private final NumberPicker yearPicker;
	private final NumberPicker monthPicker;
	private final NumberPicker dayPicker;
	private NumberPicker.OnValueChangedListener listener;

	public DatePicker(Context context) {
		this(context, null);
	}

	public DatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		yearPicker = addWheel(1970, 2100);
		monthPicker = addWheel(1, 12);
		dayPicker = addWheel(1, 31);
	}

	private NumberPicker addWheel(int min, int max) {
		NumberPicker wheel = new NumberPicker(getContext());
		wheel.setRange(min, max);
		wheel.setOnScrollListener(this);
		addView(wheel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		return wheel;
	}

	public void setOnScrollListener(NumberPicker.OnValueChangedListener listener) {
		this.listener = listener;
	}

	/** Shows the calendar's date; the listener hears it as one settled scroll. */
	public void setCalendar(Calendar calendar) {
		yearPicker.setValue(calendar.get(Calendar.YEAR));
		// Calendar counts months from 0 and the wheel from 1, so January arrives as 0 and shows as
		// 1.
		monthPicker.setValue(calendar.get(Calendar.MONTH) + 1);
		// The range is fitted before the day is set. The wheel keeps setValue within its range, so
		// a shorter month's earlier maximum could turn a 31 into another day.
		fitDays();
		dayPicker.setValue(calendar.get(Calendar.DAY_OF_MONTH));
		onScrollFinished();
	}

	public int getYear() {
		return yearPicker.getValue();
	}

	/** The month as Calendar counts it, from 0. */
	public int getMonth() {
		return monthPicker.getValue() - 1;
	}

	public int getDay() {
		return dayPicker.getValue();
	}

	private void fitDays() {
		Calendar month = Calendar.getInstance();
		month.set(getYear(), getMonth(), 1);
		dayPicker.setMaxValue(month.getActualMaximum(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onValueChanged(NumberPicker picker, int newVal) {
		if (listener != null) {
			listener.onValueChanged(picker, newVal);
		}
	}

	@Override
	public void onScrollFinished() {
		fitDays();
		if (listener != null) {
			listener.onScrollFinished();
		}
	}
}
