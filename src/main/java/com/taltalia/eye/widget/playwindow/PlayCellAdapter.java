package com.taltalia.eye.widget.playwindow;

/**
 * Supplies cells by page and index and receives drag moves within a page.
 */
public interface PlayCellAdapter {
	
	int getCellCount();

	int getWindowCount();

	int getPageSize(int page);

	int getPageCount();

	int getPageCapacity();
	
	PlayCell getCell(int page, int total, int index, PlayCell layout);

	void onCellMoved(int start, int end, int page);

	void refresh();

	boolean hasPendingChange();
}
