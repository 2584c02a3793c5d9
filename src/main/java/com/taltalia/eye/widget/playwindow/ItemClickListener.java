package com.taltalia.eye.widget.playwindow;

import android.view.ViewGroup;

/**
 * Reports a tap on a cell: its page, its index within the page and its window.
 */
public interface ItemClickListener {
	
	public void onItemClick(ViewGroup cell, int page, int index, int window);	

}
