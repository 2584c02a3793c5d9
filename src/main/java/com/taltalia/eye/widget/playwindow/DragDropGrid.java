package com.taltalia.eye.widget.playwindow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * The play cells of all pages side by side, one page per container width, each page a grid of
 * cells; child i is window i. A tap on a cell reports it. A long press lifts the cell to be dropped
 * on another cell of its page (a swap) or, while the delete area is on, on the red band at the top
 * (a delete).
 */
public class DragDropGrid extends ViewGroup {

	private final GestureDetector detector;
	private final Paint deletePaint = new Paint();
	private PlayCellAdapter adapter;
	private PagedDragDropGrid container;
	private ItemClickListener itemClickListener;
	private GestureListener gestureListener;
	private GestureDetector gestureScanner;
	private boolean popDeleteView;
	private boolean scrollable = true;
	private boolean dragEnabled = true;
	private boolean pendingRefresh;
	private View dragged;
	private int draggedIndex;
	private float downX;
	private float downY;
	private int pageWidth;
	private int pageSize;
	private int columns;
	private int cellWidth;
	private int cellHeight;

	public DragDropGrid(Context context) {
		this(context, null);
	}

	public DragDropGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		deletePaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				int cell = cellAt(e.getX(), e.getY());
				if (cell >= 0 && itemClickListener != null) {
					itemClickListener.onItemClick((ViewGroup) getChildAt(cell), cell / pageSize, cell % pageSize, cell);
				}
				if (gestureListener != null) {
					gestureListener.onTap();
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				int cell = cellAt(e.getX(), e.getY());
				if (dragEnabled && cell >= 0) {
					startDrag(cell);
				}
			}
		});
	}

	/** Builds one cell per window, page by page; play starts once they are laid out. */
	public void setAdapter(PlayCellAdapter adapter) {
		this.adapter = adapter;
		removeAllViews();
		for (int page = 0; page < adapter.getPageCount(); page++) {
			int size = adapter.getPageSize(page);
			for (int index = 0; index < size; index++) {
				addView(adapter.getCell(page, index, page * size + index, null));
			}
		}
		pendingRefresh = true;
		requestLayout();
	}

	public void setContainer(PagedDragDropGrid container) {
		this.container = container;
	}

	public void setOnItemClickListener(ItemClickListener listener) {
		itemClickListener = listener;
	}

	public void setOnGestureDetectorListener(GestureListener listener) {
		gestureListener = listener;
	}

	/**
	 * The container shows its touches to this scanner while it may intercept them; the grid shows
	 * it the rest of a touch it keeps from the container (see setScrollAble).
	 */
	public void setGestureScanner(GestureDetector gestureScanner) {
		this.gestureScanner = gestureScanner;
	}

	/** Whether dropping a cell on the band at the top deletes its window. */
	public void setIsPopDeleteView(boolean popDeleteView) {
		this.popDeleteView = popDeleteView;
	}

	/** With false the container may not scroll pages during a touch of the grid. */
	public void setScrollAble(boolean scrollable) {
		this.scrollable = scrollable;
	}

	public void setDragEnable(boolean dragEnabled) {
		this.dragEnabled = dragEnabled;
	}

	public int locateCell(int page, int index) {
		return page * adapter.getPageSize(page) + index;
	}

	private int cellAt(float x, float y) {
		if (pageSize == 0 || x < 0 || y < 0) {
			return -1;
		}
		int page = (int) x / pageWidth;
		int column = ((int) x - page * pageWidth) / cellWidth;
		int index = (int) y / cellHeight * columns + column;
		int cell = page * pageSize + index;
		return column < columns && index < pageSize && cell < getChildCount() ? cell : -1;
	}

	private int deleteBandHeight() {
		return cellHeight / 3;
	}

	private void startDrag(int cell) {
		dragged = getChildAt(cell);
		draggedIndex = cell;
		dragged.setAlpha(0.7f);
		// Drawn above the other cells without changing the child order.
		dragged.setTranslationZ(1);
		container.disallowParentIntercept();
		if (gestureListener != null) {
			gestureListener.onDragStart();
		}
		invalidate();
	}

	private void drop(float x, float y, boolean cancelled) {
		View view = dragged;
		int from = draggedIndex;
		dragged = null;
		view.setAlpha(1);
		view.setTranslationX(0);
		view.setTranslationY(0);
		view.setTranslationZ(0);
		int page = from / pageSize;
		int to = cellAt(x, y);
		if (!cancelled && gestureListener != null) {
			if (popDeleteView && y < deleteBandHeight()) {
				gestureListener.onDelete(from);
			} else if (to >= 0 && to != from && to / pageSize == page) {
				swapChildren(from, to);
				adapter.onCellMoved(page, from % pageSize, to % pageSize);
				gestureListener.onSwap(from, to);
			}
		}
		if (gestureListener != null) {
			gestureListener.onDragEnd();
		}
		container.allowParentIntercept();
		requestLayout();
		invalidate();
	}

	private void swapChildren(int first, int second) {
		View firstView = getChildAt(first);
		View secondView = getChildAt(second);
		detachViewFromParent(second);
		detachViewFromParent(first);
		attachViewToParent(secondView, first, secondView.getLayoutParams());
		attachViewToParent(firstView, second, firstView.getLayoutParams());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
		}
		detector.onTouchEvent(ev);
		if (!scrollable) {
			if (action == MotionEvent.ACTION_DOWN) {
				container.disallowParentIntercept();
			} else if (gestureScanner != null) {
				gestureScanner.onTouchEvent(ev);
			}
		}
		if (action == MotionEvent.ACTION_MOVE && dragged != null) {
			dragged.setTranslationX(ev.getX() - downX);
			dragged.setTranslationY(ev.getY() - downY);
			invalidate();
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			if (dragged != null) {
				drop(ev.getX(), ev.getY(), action == MotionEvent.ACTION_CANCEL);
			}
			if (action == MotionEvent.ACTION_UP && gestureListener != null) {
				gestureListener.onRelease();
			}
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int pages = adapter == null ? 0 : adapter.getPageCount();
		setMeasuredDimension(pages * containerWidth(), MeasureSpec.getSize(heightMeasureSpec));
	}

	private int containerWidth() {
		return container != null && container.getWidth() > 0 ? container.getWidth()
				: getResources().getDisplayMetrics().widthPixels;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (adapter == null || adapter.getPageCount() == 0) {
			return;
		}
		pageWidth = containerWidth();
		pageSize = adapter.getPageSize(0);
		// The adapter's window count is the number of cells per row.
		columns = Math.max(1, adapter.getWindowCount());
		cellWidth = pageWidth / columns;
		cellHeight = (b - t) / ((pageSize + columns - 1) / columns);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int index = i % pageSize;
			int left = i / pageSize * pageWidth + index % columns * cellWidth;
			int top = index / columns * cellHeight;
			child.measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
			child.layout(left, top, left + cellWidth, top + cellHeight);
		}
		if (pendingRefresh && adapter.hasPendingChange()) {
			pendingRefresh = false;
			post(new Runnable() {
				@Override
				public void run() {
					adapter.refresh();
				}
			});
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (dragged == null || !popDeleteView) {
			return;
		}
		// The delete band across the top of the dragged cell's page, with a white cross.
		int left = draggedIndex / pageSize * pageWidth;
		int height = deleteBandHeight();
		deletePaint.setColor(0x99FF0000);
		canvas.drawRect(left, 0, left + pageWidth, height, deletePaint);
		deletePaint.setColor(0xFFFFFFFF);
		float cx = left + pageWidth / 2f;
		float half = height / 4f;
		canvas.drawLine(cx - half, height / 2f - half, cx + half, height / 2f + half, deletePaint);
		canvas.drawLine(cx - half, height / 2f + half, cx + half, height / 2f - half, deletePaint);
	}

	/** What happens to the cells under a touch. */
	public interface GestureListener {
		void onDragStart();

		void onDragEnd();

		/** A cell was dropped on the delete band; window is its window index. */
		void onDelete(int window);

		/** The windows dragged and target have swapped cells. */
		void onSwap(int dragged, int target);

		/** A touch of the grid ended. */
		default void onRelease() {
		}

		/** A cell was tapped. */
		default void onTap() {
		}
	}
}
