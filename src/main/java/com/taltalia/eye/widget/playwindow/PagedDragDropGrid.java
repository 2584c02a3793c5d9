/*
 * Pages a single DragDropGrid child sideways inside a horizontal scroll view, one page per view
 * width. currentPage is the only page state: nextPage, prevPage and handleFling move it by one
 * page through scrollToPage, which tells the PageChangedListener. requestPage only records a page
 * and raises the static pendingScroll flag. The next onLayout then schedules a jump to that page.
 * Adapter, click, gesture-listener and gesture-scanner references are kept in fields so that
 * rebuildGrid and rebuildGridWithScroll can attach them again to a freshly created grid.
 */
package com.taltalia.eye.widget.playwindow;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import app.config.AppConfig;
import app.play.listener.Displayable;
import com.taltalia.eye.utils.CommonUtils;
import com.tvviewer.eye.R;

public class PagedDragDropGrid extends HorizontalScrollView implements PageScrollHost {
	private DragDropGrid grid;
	private PageChangedListener pageChangedListener;
	private GestureDetector gestureScanner;
	/**
	 * Static, so it is shared by every instance: whichever instance runs onLayout first clears it
	 * and does the delayed scroll.
	 */
	public static boolean pendingScroll;

	private PlayCellAdapter adapter;

	private int currentPage = 0;
	private boolean scrollable;
	private int backgroundResId;
	/**
	 * When true, onLayout returns before doing anything, so neither the grid nor the parent layout
	 * is updated.
	 */
	public boolean skipLayout = false;
	private ItemClickListener itemClickListener;
	private GestureDetector tapDetector;
	private Displayable hideShowListener;

	private DragDropGrid.GestureListener gestureListener;

	public PagedDragDropGrid(Context context) {
		super(context);
		initScrollBars();
		initGrid();
		initTapDetector();
	}

	public PagedDragDropGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackground(attrs);
		initScrollBars();
		initGrid();
		initTapDetector();
	}

	public PagedDragDropGrid(Context context, AttributeSet attrs,
							 PlayCellAdapter adapter) {
		super(context, attrs);

		setBackground(attrs);
		this.adapter = adapter;
		initScrollBars();
		initGrid();
		initTapDetector();
	}

	public PagedDragDropGrid(Context context, PlayCellAdapter adapter) {
		super(context);
		this.adapter = adapter;
		initScrollBars();
		initGrid();
		initTapDetector();
	}

	public PagedDragDropGrid(Context context, AttributeSet attrs,
							 int defStyle, PlayCellAdapter adapter) {
		super(context, attrs, defStyle);
		setBackground(attrs);
		this.adapter = adapter;
		initScrollBars();
		initGrid();
		initTapDetector();
	}

	public PagedDragDropGrid(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setBackground(attrs);
		initScrollBars();
		initGrid();
		initTapDetector();
	}

	private void initGrid() {
		grid = new DragDropGrid(getContext());
		// backgroundResId has already been read from the XML attributes here, because each
		// attribute-taking constructor calls setBackground before initGrid.
		grid.setBackgroundResource(backgroundResId);
		this.addView(grid);
	}

	private void initTapDetector() {
		this.tapDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Only reached in landscape, because dispatchTouchEvent feeds this detector only
				// then; setHideOrShowListener must have been called before such a tap is
				// confirmed.
				hideShowListener.show();
				return super.onSingleTapConfirmed(e);
			}
		});
	}

	private void setBackground(AttributeSet attrs) {
		// Only stores the resource id of android:background, or 0 when the attribute is absent;
		// the grid receives it in initGrid.
		backgroundResId = attrs.getAttributeResourceValue(
				"http://schemas.android.com/apk/res/android", "background", 0);
	}

	@Override
	public int getCurrentPage() {
		return currentPage;
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
	}

    public boolean hasNextPage() {
		// Reads the adapter, so one must be set; with 3 pages and currentPage 2, 3 < 3 is false.
		return currentPage + 1 < adapter.getPageCount();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	    boolean landscape = !CommonUtils.isPortrait(getContext());

	    if(!landscape) {
	        return super.dispatchTouchEvent(ev);
	    }
	    // In landscape, touches go to the tap detector first and then to normal dispatch, so a
	    // confirmed single tap shows the hide/show target without consuming the event.
	    if (tapDetector != null) {
	        tapDetector.onTouchEvent(ev);
	    }
		return super.dispatchTouchEvent(ev);
	}

	public boolean hasPreviousPage() {
		return currentPage - 1 >= 0;
	}

	public void initScrollBars() {
		setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
	}

	/**
	 * Drops the old grid and builds a new one, then reapplies the stored adapter and listeners.
	 * Scrolling of this view is turned off, and the new grid's own scroll flag is not set.
	 */
	public void rebuildGrid() {
		removeAllViews();
		initGrid();
		setScrollAble(false);
		grid.setAdapter(adapter);
		grid.setContainer(this);
		grid.setOnItemClickListener(itemClickListener);
		grid.setOnGestureDetectorListener(gestureListener);
		grid.setGestureScanner(gestureScanner);
	}

    public int[] getWindowLocation() {
		// Stays at 0,0 when there is no grid yet.
		int[] location = { 0, 0 };
		if (grid == null)
			return location;
		grid.getLocationInWindow(location);
		return location;
	}

	public void prevPage() {
		int page = currentPage - 1;
		if (!hasPreviousPage())
			return;
		scrollToPage(page, true);
	}

	@Override
	public void allowParentIntercept() {
		requestDisallowInterceptTouchEvent(false);
	}

	@Override
	public void disallowParentIntercept() {
		requestDisallowInterceptTouchEvent(true);
	}

	public void nextPage() {
		int page = currentPage + 1;
		if (!hasNextPage())
			return;
		scrollToPage(page, true);
	}

	public void scrollToCurrentPageDelayed() {
		// Uses currentPage as it is when the runnable runs, not when it is posted. The Handler is
		// tied to the looper of the thread calling this method.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollToPage(currentPage, false);
			}
		}, 100);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		super.onInterceptTouchEvent(ev);
		// Every intercepted event also goes to the gesture scanner, when one is set, before the
		// scroll view decides whether to intercept.
		if (gestureScanner != null) {
			gestureScanner.onTouchEvent(ev);
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (skipLayout)
			return;
		int titleHeight = (int) getContext().getResources().getDimension(R.dimen.title_height);
		int bottomHeight = (int)getResources().getDimension(R.dimen.bottom_menu_height);
		int gridHeight;
		int top;
		// Portrait: the grid is displayWidth tall and centred above the bottom menu.
		// playGridBottom gets its bottom edge on screen. E.g. view 1000, menu 100, grid 600
		// gives top 150; with title 50 and status bar 25, that is 50+150+600+25 = 825.
		if (CommonUtils.isPortrait(getContext())) {
			gridHeight = AppConfig.displayWidth;
			// centre the grid between the top and the bottom menu
			top = (b - t - bottomHeight - gridHeight) / 2;
            AppConfig.playGridBottom = titleHeight + top + gridHeight
                    + CommonUtils.getStatusBarHeight(getContext());
		} else {
			// Landscape: the grid is displayHeight tall, starts at the top, and its height is
			// stored as is.
			gridHeight = AppConfig.displayHeight;
            AppConfig.playGridBottom = gridHeight;
			top = 0;
		}
		// The computed top replaces t for the scroll view's own layout.
		super.onLayout(changed, l, top, r, b);
		int w = grid.getMeasuredWidth();
		// The grid is then placed at the top of this view with its measured width, and its height
		// comes from the display size instead of from the measure pass.
		grid.layout(l, 0, l + w, gridHeight);
		// This is where a page stored by requestPage is applied, about 100 ms after layout.
		if (pendingScroll) {
			pendingScroll = false;
			scrollToCurrentPageDelayed();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// While scrolling is off, this view does not consume touches, so dragging does not move
		// the pages.
		if (scrollable) {
			return super.onTouchEvent(ev);
		}
		return false;
	}

	public void setAdapter(PlayCellAdapter adapter) {
		this.adapter = adapter;
		// Unlike the rebuild methods, this keeps the current grid and does not pass the gesture
		// listener or gesture scanner again.
		this.grid.setAdapter(adapter);
		this.grid.setContainer(this);
		this.grid.setOnItemClickListener(this.itemClickListener);
	}

	public void setAdapterOnly(PlayCellAdapter adapter) {
        // The grid is not touched; this adapter only reaches a grid on the next rebuildGrid or
        // rebuildGridWithScroll.
        this.adapter = adapter;
	}

	public void setGestureScanner(GestureDetector gestureScanner) {
		this.gestureScanner = gestureScanner;
		grid.setGestureScanner(gestureScanner);
	}

	public void setHideOrShowListener(Displayable displayable) {
		this.hideShowListener = displayable;
	}

	public void setIsPopDeleteView(boolean isPopDelete) {
		this.grid.setIsPopDeleteView(isPopDelete);
	}

	public void setOnGestureDetectorListener(DragDropGrid.GestureListener listener) {
		this.gestureListener = listener;
		grid.setOnGestureDetectorListener(listener);
	}

	public void setOnItemClickListener(ItemClickListener listener) {
		this.itemClickListener = listener;
		grid.setOnItemClickListener(listener);
	}

	public void setOnPageChangedListener(PageChangedListener listener) {
		this.pageChangedListener = listener;
	}

	public void setScrollAble(boolean scrollAble) {
		this.scrollable = scrollAble;
	}

	public void setDragEnable(boolean dragEnable) {
		grid.setDragEnable(dragEnable);
	}

    public View getCellView(int position) {
        return grid.getChildAt(position);
    }

    public int locateCell(int page, int index) {
        return grid.locateCell(page, index);
    }

    public void requestPage(int page) {
        // Nothing scrolls yet. Because currentPage is already set, the later scrollToPage call
        // sees the same page, so it fires onPageSelected but not onPageChanged.
        this.currentPage = page;
        pendingScroll = true;
    }

    public void scrollToPage(int page, boolean isTransition) {
		int w = this.getMeasuredWidth();
		// Each page is one view width. For example, width 1080 and page 2 give offset 2160.
		int offset = w * page;
		
		if(this.pageChangedListener != null) {
			// Fired on every call, even when the page does not change.
			this.pageChangedListener.onPageSelected(page);
		}
		
		if(isTransition) {
			this.smoothScrollTo(offset, 0);
		} else {
			this.scrollTo(offset, 0);
		}
		
		int oldPage = currentPage;
		// onPageChanged runs before currentPage is updated, so a listener that calls
		// getCurrentPage still sees the old page.
		if(oldPage != page) {
			if(this.pageChangedListener != null) {
				this.pageChangedListener.onPageChanged(this, page, oldPage);
			}
			currentPage = page;
		}
	}

	public boolean handleFling(float velocityX) {
		// A fling faster than 500 to the left (negative) goes forward one page, and one to the
		// right goes back. It returns true even when there is no page to move to. Speeds from -500
		// to 500 return false.
		if (velocityX < -500.0f) {
			nextPage();
			return true;
		} else if (velocityX > 500.0f) {
			prevPage();
			return true;
		}
		return false;
	}

    public void rebuildGridWithScroll(boolean scrollAble) {
        removeAllViews();
        initGrid();
        // Sets scrolling both on this view and on the new grid; otherwise the same as rebuildGrid.
        setScrollAble(scrollAble);
        grid.setScrollAble(scrollAble);
        grid.setAdapter(adapter);
        grid.setContainer(this);
        grid.setOnItemClickListener(itemClickListener);
        grid.setOnGestureDetectorListener(gestureListener);
        grid.setGestureScanner(gestureScanner);
    }
}
