package com.taltalia.eye.widget.playwindow;

import android.view.ViewGroup;

/**
 * Reports a tap on cell i at touch coordinates x, y.
 */
public interface ItemClickListener {
	
	public void onItemClick(ViewGroup parent, int i, int x, int y);	

}
