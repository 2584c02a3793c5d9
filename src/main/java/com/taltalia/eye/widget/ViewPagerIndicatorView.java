package com.taltalia.eye.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The guide screen's page dots: a CircleFlowIndicator set to the guide's five pages.
 */
public class ViewPagerIndicatorView extends CircleFlowIndicator {

	public ViewPagerIndicatorView(Context context) {
		this(context, null);
	}

	public ViewPagerIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPageInfo(5, 0);
	}

	public void setCurrentIndex(int index) {
		setCurrentPage(index);
	}
}
