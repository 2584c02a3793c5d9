/*
 * Describes the paged cells to the grid: counts of cells, windows and pages, one PlayCell per page
 * slot, and cell moves.
 */
package com.taltalia.eye.widget.playwindow;

public interface PlayCellAdapter {
	
	int getCellCount();

	int getWindowCount();

	int getPageSize(int page);

	int getPageCount();

	int getPageCapacity();
	
	PlayCell getCell(int page, int index, int windowIndex, PlayCell convertView);

	void onCellMoved(int page, int from, int to);

	void refresh();

	boolean hasPendingChange();
}
