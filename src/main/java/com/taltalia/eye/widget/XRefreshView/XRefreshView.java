package com.taltalia.eye.widget.XRefreshView;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Pull-to-refresh holder of one scrolling child. Pulling the child down at its top opens a header
 * with a spinner and the time of the last refresh; released far enough, it refreshes until
 * stopRefresh. With load-more on, pushing the child up at its bottom asks the listener to load
 * more until stopLoadMore().
 */
public class XRefreshView extends LinearLayout {

	private final LinearLayout header;
	private final TextView timeText;
	private final int headerHeight;
	private final int touchSlop;
	private XRefreshViewListener listener;
	private PullChecks.OnTopRefreshTime topCheck;
	private PullChecks.OnBottomLoadMoreTime bottomCheck;
	private boolean pullRefreshEnable = true;
	private boolean pullLoadEnable;
	private boolean refreshing;
	private boolean pulling;
	private long lastRefreshTime;
	private float downY;
	/** True while a load-more runs; stopLoadMore() ends it. */
	public boolean loadingMore;

	public XRefreshView(Context context) {
		this(context, null);
	}

	public XRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		headerHeight = (int) (48 * getResources().getDisplayMetrics().density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		header = new LinearLayout(context);
		header.setGravity(Gravity.CENTER);
		header.addView(new ProgressBar(context));
		timeText = new TextView(context);
		header.addView(timeText);
		// Added before the inflated child, so the header sits above it.
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
	}

	public void setXRefreshViewListener(XRefreshViewListener listener) {
		this.listener = listener;
	}

	public void setOnTopRefreshTime(PullChecks.OnTopRefreshTime topCheck) {
		this.topCheck = topCheck;
	}

	public void setOnBottomLoadMoreTime(PullChecks.OnBottomLoadMoreTime bottomCheck) {
		this.bottomCheck = bottomCheck;
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnable = enable;
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
	}

	/** With true, refreshes once as soon as the view is attached. */
	public void setAutoRefresh(boolean autoRefresh) {
		if (autoRefresh) {
			post(new Runnable() {
				@Override
				public void run() {
					startRefresh();
				}
			});
		}
	}

	public void startRefresh() {
		if (refreshing) {
			return;
		}
		refreshing = true;
		setHeaderHeight(headerHeight);
		if (listener != null) {
			listener.onRefresh();
		}
	}

	/** Ends a refresh and makes now the last refresh time. */
	public void stopRefresh() {
		resetRefresh();
		lastRefreshTime = System.currentTimeMillis();
	}

	/** Ends a refresh without counting it, so the last refresh time stays. */
	public void resetRefresh() {
		refreshing = false;
		setHeaderHeight(0);
	}

	/** Restores a last refresh time kept from an earlier view. */
	public void restoreLastRefreshTime(long lastRefreshTime) {
		this.lastRefreshTime = lastRefreshTime;
	}

	public long getLastRefreshTime() {
		return lastRefreshTime;
	}

	/** Ends a load-more. */
	public void stopLoadMore() {
		loadingMore = false;
	}

	private void setHeaderHeight(int height) {
		header.getLayoutParams().height = height;
		header.requestLayout();
		timeText.setText(lastRefreshTime == 0 ? "" : DateUtils.getRelativeTimeSpanString(lastRefreshTime));
	}

	private View content() {
		return getChildAt(1);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !refreshing && !loadingMore) {
			float dy = ev.getY() - downY;
			if (dy > touchSlop && pullRefreshEnable
					&& (topCheck != null ? topCheck.isTop() : !content().canScrollVertically(-1))) {
				pulling = true;
				return true;
			}
			if (dy < -touchSlop && pullLoadEnable
					&& (bottomCheck != null ? bottomCheck.isBottom() : !content().canScrollVertically(1))) {
				loadingMore = true;
				if (listener != null) {
					listener.onLoadMore();
				}
			}
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!pulling) {
			return false;
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				// The header follows the finger at half speed.
				setHeaderHeight(Math.max(0, (int) (ev.getY() - downY - touchSlop) / 2));
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				pulling = false;
				if (header.getLayoutParams().height >= headerHeight) {
					startRefresh();
				} else {
					setHeaderHeight(0);
				}
				break;
		}
		return true;
	}

	public interface XRefreshViewListener {
		void onRefresh();

		/** Asks for more rows; called once per push up at the bottom while load-more is on. */
		default void onLoadMore() {
		}
	}

	/** The same listener under the name DeviceManagementFragment uses. */
	public interface RefreshListener extends XRefreshViewListener {
	}
}
