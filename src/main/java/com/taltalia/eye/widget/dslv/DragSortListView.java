package com.taltalia.eye.widget.dslv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * ListView whose rows are reordered by dragging. A long press lifts the row, which then follows the
 * finger; releasing it over another row reports the move to the drop listener, which reorders the
 * adapter. A long press released on its own row is passed on as the item long click; one released
 * outside the rows does nothing.
 */
public class DragSortListView extends ListView {

	private final Paint floatPaint = new Paint();
	private DragListener dropListener;
	private OnItemLongClickListener longClickListener;
	private Bitmap floatBitmap;
	private int dragFrom = INVALID_POSITION;
	private int touchOffsetY;
	private int floatTop;

	public DragSortListView(Context context) {
		this(context, null);
	}

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		floatPaint.setAlpha(180);
		super.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				startDrag(view, position);
				return true;
			}
		});
	}

	public void setDropListener(DragListener listener) {
		dropListener = listener;
	}

	/** Kept for a long press that ends where it started; a long press otherwise starts a drag. */
	@Override
	public void setOnItemLongClickListener(OnItemLongClickListener listener) {
		longClickListener = listener;
	}

	private void startDrag(View row, int position) {
		floatBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(floatBitmap));
		dragFrom = position;
		floatTop = row.getTop();
		touchOffsetY = -1;
		// The parent (a pull-to-refresh holder) must not take the vertical drag.
		getParent().requestDisallowInterceptTouchEvent(true);
		if (dropListener != null) {
			dropListener.onDragStarted();
		}
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragFrom == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		int y = (int) ev.getY();
		if (touchOffsetY < 0) {
			touchOffsetY = y - floatTop;
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				floatTop = y - touchOffsetY;
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				int from = dragFrom;
				int to = pointToPosition((int) ev.getX(), y);
				dragFrom = INVALID_POSITION;
				floatBitmap = null;
				invalidate();
				// Clears the pressed row of the list's own touch handling.
				ev.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(ev);
				if (dropListener != null) {
					dropListener.onDragEnded();
				}
				if (to == from) {
					if (longClickListener != null) {
						longClickListener.onItemLongClick(this, getChildAt(from - getFirstVisiblePosition()), from,
								getItemIdAtPosition(from));
					}
				} else if (to != INVALID_POSITION && dropListener != null) {
					dropListener.onDrop(from, to);
				}
				break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (floatBitmap != null) {
			canvas.drawBitmap(floatBitmap, 0, floatTop, floatPaint);
		}
	}

	public interface DragListener {
		/** from and to are adapter positions; the listener moves the item itself. */
		void onDrop(int from, int to);

		void onDragStarted();

		void onDragEnded();
	}
}
