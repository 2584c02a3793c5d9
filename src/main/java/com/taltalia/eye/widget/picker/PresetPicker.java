/*
 * Builds three equal-width digit wheels, hundreds first, and gives one scroll listener to all of
 * them. The number is read and written as a three-character string of those digits.
 */
package com.taltalia.eye.widget.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Three digit wheels picking a preset number from "000" to "999".
 */
public class PresetPicker extends LinearLayout {

	private final PresetNumberPicker[] digits = new PresetNumberPicker[3];

	public PresetPicker(Context context) {
		this(context, null);
	}

	public PresetPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		for (int i = 0; i < digits.length; i++) {
			digits[i] = new PresetNumberPicker(context);
			addView(digits[i], new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
	}

	public void setOnScrollListener(PresetNumberPicker.OnScrollListener listener) {
		for (PresetNumberPicker digit : digits) {
			digit.setOnScrollListener(listener);
		}
	}

	/** Takes three digits, e.g. "012". */
	public void setNumber(String number) {
		for (int i = 0; i < digits.length; i++) {
			// Each character minus '0' gives its digit, e.g. "012" sets 0, 1 and 2. The string
			// needs at least three characters.
			digits[i].setValue(number.charAt(i) - '0');
		}
	}

	public String getNumber() {
		StringBuilder number = new StringBuilder();
		for (PresetNumberPicker digit : digits) {
			number.append(digit.getValue());
		}
		return number.toString();
	}
}
