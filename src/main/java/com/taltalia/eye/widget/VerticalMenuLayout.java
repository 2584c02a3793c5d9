package com.taltalia.eye.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import listener.ui.NoOpListener;

/**
 * The full-screen preview's vertical menu. Its child groups, as laid out, are the default menu,
 * the PTZ menu and the zoom menu; one shows at a time. Each item of a group reports its clicks to
 * the menu listener. Items tagged with a window count ("1", "4", ...) show as selected while that
 * count is set.
 */
public class VerticalMenuLayout extends LinearLayout {

	private final NoOpListener operationListener = new NoOpListener() {

		@Override
		public void onVisibilityChanged(boolean enabled) {
			for (View item : items()) {
				item.setEnabled(enabled);
			}
		}

		@Override
		public void onCountChanged(int num) {
			VerticalMenuLayout.this.setWindowNum(num);
		}
	};

	public VerticalMenuLayout(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public VerticalMenuLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	/** Receives the preview's state: operations enabled or not, and the window count. */
	public NoOpListener getOperationListener() {
		return operationListener;
	}

	public void setOnMenuListener(OnClickListener listener) {
		for (View item : items()) {
			item.setOnClickListener(listener);
		}
	}

	public void showDefaultMenu() {
		showGroup(0);
	}

	public void showPtzMenu() {
		showGroup(1);
	}

	public void showZoomMenu() {
		showGroup(2);
	}

	public void setWindowNum(int num) {
		for (View item : items()) {
			item.setSelected(String.valueOf(num).equals(item.getTag()));
		}
	}

	/** Back to the default menu with every item enabled. */
	public void reset() {
		showDefaultMenu();
		for (View item : items()) {
			item.setEnabled(true);
		}
	}

	private void showGroup(int index) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setVisibility(i == index ? VISIBLE : GONE);
		}
	}

	private List<View> items() {
		List<View> items = new ArrayList<View>();
		for (int i = 0; i < getChildCount(); i++) {
			ViewGroup group = (ViewGroup) getChildAt(i);
			for (int j = 0; j < group.getChildCount(); j++) {
				items.add(group.getChildAt(j));
			}
		}
		return items;
	}
}
