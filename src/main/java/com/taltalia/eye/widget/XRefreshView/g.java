package com.taltalia.eye.widget.XRefreshView;

/**
 * The position checks an XRefreshView asks its owner before a pull: b_2 tells whether the content
 * is at its top (pull down refreshes), a_2 whether it is at its bottom (push up loads more).
 */
public interface g {

	interface a_2 {
		boolean a();
	}

	interface b_2 {
		boolean b();
	}
}
