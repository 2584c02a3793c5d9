package com.taltalia.eye.widget.stickygridheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays a grouped adapter out as grid cells: each group starts on a new row with a header row (the
 * header in the first cell, drawn across the full width, and empty cells after it), and the
 * group's last row is filled up with empty cells.
 */
public class StickyGridHeadersBaseAdapterWrapper extends BaseAdapter {

	/** Grid cell to item position; -1 for header cells and empty cells. */
	public final List<Integer> itemPositions = new ArrayList<Integer>();
	/** Grid cell to the position of the first item of the cell's group. */
	private final List<Integer> groupStarts = new ArrayList<Integer>();
	final GridHeaderCallback adapter;
	private final Context context;
	private int columns;

	public StickyGridHeadersBaseAdapterWrapper(Context context, GridHeaderCallback adapter, int columns) {
		this.context = context;
		this.adapter = adapter;
		this.columns = Math.max(1, columns);
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				rebuild();
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				rebuild();
				notifyDataSetInvalidated();
			}
		});
		rebuild();
	}

	int getColumns() {
		return columns;
	}

	void setColumns(int columns) {
		this.columns = Math.max(1, columns);
		rebuild();
		notifyDataSetChanged();
	}

	int getGroupStart(int cell) {
		return groupStarts.get(cell);
	}

	boolean isHeaderCell(int cell) {
		return itemPositions.get(cell) < 0 && cell % columns == 0;
	}

	private void rebuild() {
		itemPositions.clear();
		groupStarts.clear();
		int groupStart = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			if (i == 0 || adapter.getHeaderId(i) != adapter.getHeaderId(i - 1)) {
				while (itemPositions.size() % columns != 0) {
					addCell(-1, groupStart);
				}
				groupStart = i;
				for (int c = 0; c < columns; c++) {
					addCell(-1, groupStart);
				}
			}
			addCell(i, groupStart);
		}
	}

	private void addCell(int item, int groupStart) {
		itemPositions.add(item);
		groupStarts.add(groupStart);
	}

	@Override
	public int getCount() {
		return itemPositions.size();
	}

	@Override
	public Object getItem(int cell) {
		return itemPositions.get(cell) < 0 ? null : adapter.getItem(itemPositions.get(cell));
	}

	@Override
	public long getItemId(int cell) {
		return itemPositions.get(cell) < 0 ? -1 : adapter.getItemId(itemPositions.get(cell));
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int cell) {
		return itemPositions.get(cell) >= 0;
	}

	@Override
	public int getViewTypeCount() {
		return adapter.getViewTypeCount() + 2;
	}

	@Override
	public int getItemViewType(int cell) {
		if (itemPositions.get(cell) >= 0) {
			return adapter.getItemViewType(itemPositions.get(cell));
		}
		return adapter.getViewTypeCount() + (isHeaderCell(cell) ? 0 : 1);
	}

	@Override
	public View getView(int cell, View convertView, ViewGroup parent) {
		if (itemPositions.get(cell) >= 0) {
			return adapter.getView(itemPositions.get(cell), convertView, parent);
		}
		if (!isHeaderCell(cell)) {
			View empty = convertView != null ? convertView : new EmptyCell(context);
			empty.requestLayout();
			return empty;
		}
		HeaderCell headerCell = convertView != null ? (HeaderCell) convertView : new HeaderCell(context);
		View old = headerCell.getChildAt(0);
		View header = adapter.getHeaderView(groupStarts.get(cell), old, headerCell);
		if (header != old) {
			headerCell.removeAllViews();
			headerCell.addView(header);
		}
		return headerCell;
	}

	/** First cell of a header row; its header is laid out across the whole grid width. */
	private static class HeaderCell extends FrameLayout {

		HeaderCell(Context context) {
			super(context);
			setClipChildren(false);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			View grid = (View) getParent();
			int width = grid == null ? 0 : grid.getWidth() - grid.getPaddingLeft() - grid.getPaddingRight();
			if (width <= 0) {
				width = MeasureSpec.getSize(widthMeasureSpec);
			}
			View header = getChildAt(0);
			header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), header.getMeasuredHeight());
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			View header = getChildAt(0);
			header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
		}
	}

	/**
	 * Cell that fills a row. It takes the height of the cell to its left, so the row keeps its
	 * height: the grid starts the next row below the row's last cell.
	 */
	private static class EmptyCell extends View {

		EmptyCell(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			ViewGroup grid = (ViewGroup) getParent();
			int index = grid == null ? -1 : grid.indexOfChild(this);
			int height = index > 0 ? grid.getChildAt(index - 1).getMeasuredHeight() : 0;
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
		}
	}
}
