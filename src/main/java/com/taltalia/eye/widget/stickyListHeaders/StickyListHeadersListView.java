/*
 * Each row the list shows is a vertical LinearLayout built by HeaderRowAdapter, holding the
 * grouped adapter's header view and item view, with the header shown only where startsGroup finds
 * a new group. After the rows draw, dispatchDraw asks the adapter for the header of the first
 * visible position, lays it out at the list's width and paints it over the top. setAdapter must
 * receive the grouped adapter before anything is pinned.
 */
package com.taltalia.eye.widget.stickyListHeaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * ListView of grouped rows. The first row of each group carries the group's header above it, so
 * list positions stay the adapter's positions, and the header of the group at the top stays pinned
 * until the next group's header pushes it away.
 */
public class StickyListHeadersListView extends ListView {

	private StickyListHeadersAdapter headerAdapter;
	private View pinnedHeader;

	public StickyListHeadersListView(Context context) {
		super(context);
	}

	public StickyListHeadersListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(StickyListHeadersAdapter adapter) {
		headerAdapter = adapter;
		super.setAdapter(new HeaderRowAdapter());
	}

	/**
	 * True at position 0 or where the header id differs from the row above; with ids 5, 5, 7
	 * positions 0 and 2 start groups.
	 */
	private boolean startsGroup(int position) {
		return position == 0 || headerAdapter.getHeaderId(position) != headerAdapter.getHeaderId(position - 1);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int first = getFirstVisiblePosition();
		// Guards against calling the grouped adapter with a position at or past its count.
		if (headerAdapter == null || getChildCount() == 0 || first >= headerAdapter.getCount()) {
			return;
		}
		// The previous pinned view goes back as convertView so the adapter can reuse it.
		pinnedHeader = headerAdapter.getHeaderView(first, pinnedHeader, this);
		pinnedHeader.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int height = pinnedHeader.getMeasuredHeight();
		pinnedHeader.layout(0, 0, getWidth(), height);
		int top = 0;
		if (getChildCount() > 1 && first + 1 < headerAdapter.getCount() && startsGroup(first + 1)) {
			// The second visible row carries the next group's header, so the pinned one ends where
			// that row begins: height 40 and row top 30 give top -10, while row top 60 gives
			// min(0, 20) = 0 and the header stays put.
			top = Math.min(0, getChildAt(1).getTop() - height);
		}
		canvas.save();
		canvas.translate(0, top);
		pinnedHeader.draw(canvas);
		canvas.restore();
	}

	/** Wraps each row with its header, shown only on the first row of a group. */
	private class HeaderRowAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return headerAdapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return headerAdapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return headerAdapter.getItemId(position);
		}

		@Override
		public int getViewTypeCount() {
			return headerAdapter.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			return headerAdapter.getItemViewType(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// Observers go straight to the grouped adapter, so its change notifications reach the
			// list with no relay here.
			headerAdapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			headerAdapter.unregisterDataSetObserver(observer);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout row = (LinearLayout) convertView;
			View header = null;
			View item = null;
			if (row == null) {
				row = new LinearLayout(getContext());
				row.setOrientation(LinearLayout.VERTICAL);
			} else {
				// A reused row came from this method, so its two children are the old header and
				// item, handed back to the adapter for reuse.
				header = row.getChildAt(0);
				item = row.getChildAt(1);
				row.removeAllViews();
			}
			header = headerAdapter.getHeaderView(position, header, row);
			// GONE rather than INVISIBLE so a hidden header takes no height in the row.
			header.setVisibility(startsGroup(position) ? VISIBLE : GONE);
			row.addView(header);
			row.addView(headerAdapter.getView(position, item, row));
			return row;
		}
	}
}
