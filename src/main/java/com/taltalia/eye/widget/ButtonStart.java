package com.taltalia.eye.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The start button of the guide screen.
 */
public class ButtonStart extends Button {

	public ButtonStart(Context context) {
		super(context);
	}

	public ButtonStart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
