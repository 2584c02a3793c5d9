package com.taltalia.eye.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The image a play window shows its video in. Play cells create it in code, so it also has the
 * one-argument constructor that image.MyImageView (the measuring grid thumbnail) lacks.
 */
public class MyImageView extends ImageView {

	public MyImageView(Context context) {
		super(context);
	}

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
