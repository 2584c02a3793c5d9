/*
 * setAdapter wraps the grouped adapter in a StickyGridHeadersBaseAdapterWrapper that maps grid
 * cells to items, headers and fillers, and onMeasure keeps that wrapper's column count equal to
 * the grid's. The click listeners turn grid cells back into item positions through the wrapper's
 * itemPositions. dispatchDraw finds the group of the first visible cell, draws its header at the
 * top of the padded area, and pushes it up when the next group's header cell comes within its
 * height.
 */
package com.taltalia.eye.widget.stickygridheaders;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * GridView of grouped items under header rows, with the header of the group at the top pinned
 * until the next header pushes it away. Item clicks and long clicks report item positions of the
 * wrapped adapter, not grid cells.
 */
public class StickyGridHeadersGridView extends GridView {

	private StickyGridHeadersBaseAdapterWrapper wrapper;
	private View pinnedHeader;

	public StickyGridHeadersGridView(Context context) {
		this(context, null);
	}

	public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Headers draw across the cells to their right.
		setClipChildren(false);
	}

	public void setAdapter(GridHeaderCallback adapter) {
		// A column count below 1 is clamped to 1 by the wrapper; onMeasure replaces it once the
		// grid knows its count.
		wrapper = new StickyGridHeadersBaseAdapterWrapper(getContext(), adapter, getNumColumns());
		super.setAdapter(wrapper);
	}

	public StickyGridHeadersBaseAdapterWrapper getAdapterWrapper() {
		return wrapper;
	}

	@Override
	public void setOnItemClickListener(final OnItemClickListener listener) {
		super.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int cell, long id) {
				// The id needs no mapping, since the wrapper's getItemId already answers for the
				// item.
				listener.onItemClick(parent, view, wrapper.itemPositions.get(cell), id);
			}
		});
	}

	@Override
	public void setOnItemLongClickListener(final OnItemLongClickListener listener) {
		super.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int cell, long id) {
				return listener.onItemLongClick(parent, view, wrapper.itemPositions.get(cell), id);
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The column count is known only once measured; header rows follow it.
		if (wrapper != null && getNumColumns() > 0 && getNumColumns() != wrapper.getColumns()) {
			// setColumns rebuilds the cell map and notifies the grid; the inequality check keeps
			// this from running on every measure.
			wrapper.setColumns(getNumColumns());
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int first = getFirstVisiblePosition();
		if (wrapper == null || getChildCount() == 0 || first >= wrapper.getCount()) {
			return;
		}
		// Header, empty and item cells of a group all map to the same group start, so any of them
		// picks the right header.
		int groupStart = wrapper.getGroupStart(first);
		GridHeaderCallback adapter = wrapper.adapter;
		pinnedHeader = adapter.getHeaderView(groupStart, pinnedHeader, this);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		pinnedHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int height = pinnedHeader.getMeasuredHeight();
		pinnedHeader.layout(0, 0, width, height);
		int top = getPaddingTop();
		// Scans visible cells after the first for a header cell of another group; with padding top
		// 0, height 50 and that cell's top at 30, top becomes -20.
		for (int i = 1; i < getChildCount() && first + i < wrapper.getCount(); i++) {
			if (wrapper.isHeaderCell(first + i) && wrapper.getGroupStart(first + i) != groupStart) {
				top = Math.min(top, getChildAt(i).getTop() - height);
				break;
			}
		}
		canvas.save();
		// Shifting by the left padding lines the header up with the cells, matching the width it
		// was measured at.
		canvas.translate(getPaddingLeft(), top);
		pinnedHeader.draw(canvas);
		canvas.restore();
	}
}
