/*
 * Lays all the adapter's views side by side and moves them by a pixel offset, currentX, that
 * drags, flings and scrollToX change. Drags and taps go through a GestureDetector. Flings and
 * smooth scrolls run on a Scroller, which computeScroll reads on each frame. Adapter changes mark
 * the data dirty and request layout. onLayout then rebinds every view, measures the total width to
 * bound the offset, and places the children.
 */
package com.taltalia.eye.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * A horizontal row of all the adapter's views, scrolled and flung sideways. A tap on a view is its
 * item click.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private final Scroller scroller;
	private final GestureDetector gestureDetector;
	private ListAdapter adapter;
	/**
	 * Content offset in px at the left edge, kept in 0..maxX.
	 */
	private int currentX;
	/**
	 * Total child width minus the view width, set in onLayout.
	 */
	private int maxX;
	/**
	 * Set by the observer and setAdapter, and cleared by onLayout once it has rebound the views.
	 */
	private boolean dataChanged;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			// An invalidated data set is rebound the same way as a changed one.
			onChanged();
		}
	};

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A new touch stops a running fling so the content stops under the finger.
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is the old x minus the new x, so dragging left raises currentX and
				// moves the content left.
				setCurrentX(currentX + (int) distanceX);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// The velocity is negated because a rightward flick must lower currentX, and the
				// fling is bounded to 0..maxX.
				scroller.fling(currentX, 0, (int) -velocityX, 0, 0, maxX, 0, 0);
				invalidate();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					// Child i shows adapter position i, and both the child edges and e.getX() are
					// in this view's coordinates.
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						performItemClick(child, i, adapter.getItemId(i));
						break;
					}
				}
				return true;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		adapter.registerDataSetObserver(observer);
		removeAllViewsInLayout();
		dataChanged = true;
		requestLayout();
	}

	/**
	 * Selection is not supported, so there is never a selected view.
	 */
	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	public int getCurrentX() {
		return currentX;
	}

	/** Scrolls smoothly so that content offset x is at the left edge. */
	public void scrollToX(int x) {
		// Uses the Scroller's default duration. The target is not clamped here; setCurrentX clamps
		// each frame.
		scroller.startScroll(currentX, 0, x - currentX, 0);
		invalidate();
	}

	@Override
	public int getFirstVisiblePosition() {
		for (int i = 0; i < getChildCount(); i++) {
			// The first child whose right edge is past the left edge is at least partly shown.
			if (getChildAt(i).getRight() > 0) {
				return i;
			}
		}
		return INVALID_POSITION;
	}

	@Override
	public int getLastVisiblePosition() {
		for (int i = getChildCount() - 1; i >= 0; i--) {
			if (getChildAt(i).getLeft() < getWidth()) {
				return i;
			}
		}
		return INVALID_POSITION;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Children see the event first. The detector's result is returned; onDown returns true, so
		// this view receives the rest of each gesture.
		super.dispatchTouchEvent(ev);
		return gestureDetector.onTouchEvent(ev);
	}

	@Override
	public void computeScroll() {
		// Returns false once the scroll or fling has finished, which ends the redraw loop.
		if (scroller.computeScrollOffset()) {
			setCurrentX(scroller.getCurrX());
			invalidate();
		}
	}

	private void setCurrentX(int x) {
		// With maxX 300, an x of 350 becomes 300 and -20 becomes 0.
		currentX = Math.max(0, Math.min(maxX, x));
		positionChildren();
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (adapter == null) {
			return;
		}
		if (dataChanged) {
			dataChanged = false;
			// Rebinds every view, reusing the one at the same position.
			View[] old = new View[getChildCount()];
			for (int i = 0; i < old.length; i++) {
				old[i] = getChildAt(i);
			}
			removeAllViewsInLayout();
			for (int i = 0; i < adapter.getCount(); i++) {
				// The view at the same position is passed as convertView, so the adapter can reuse
				// it.
				View child = adapter.getView(i, i < old.length ? old[i] : null, this);
				LayoutParams params = child.getLayoutParams();
				// Views without params fill the height and wrap their width.
				addViewInLayout(child, -1, params != null ? params
						: new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT), true);
			}
		}
		int width = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Width is unspecified unless the child asks for an exact size; height is exactly this
			// view's height.
			child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0,
					child.getLayoutParams().width),
					MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
			width += child.getMeasuredWidth();
		}
		// Three 300 px children in a 600 px view give maxX 300; narrower content gives 0.
		maxX = Math.max(0, width - (right - left));
		// Brings the offset back in range when the content has shrunk.
		currentX = Math.min(currentX, maxX);
		positionChildren();
	}

	private void positionChildren() {
		// The first child starts currentX px left of the view's edge.
		int x = -currentX;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
	}
}
