/*
 * Callbacks for when a page is picked and when the shown page moves.
 */
package com.taltalia.eye.widget.playwindow;

public interface PageChangedListener {
	
	public void onPageSelected(int page);
	
	public void onPageChanged(PagedDragDropGrid dragGrid, int newPage, int oldPage);
}
