package com.taltalia.eye.widget.XRefreshView;

/**
 * The position checks an XRefreshView asks its owner before a pull: OnTopRefreshTime tells whether
 * the content is at its top (pull down refreshes), OnBottomLoadMoreTime whether it is at its bottom
 * (push up loads more).
 */
public interface PullChecks {

	interface OnBottomLoadMoreTime {
		boolean isBottom();
	}

	interface OnTopRefreshTime {
		boolean isTop();
	}
}
