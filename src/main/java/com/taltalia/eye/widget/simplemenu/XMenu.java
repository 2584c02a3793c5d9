package com.taltalia.eye.widget.simplemenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Sliding side menu: the content slides right to uncover the menu behind it. A swipe from the left
 * edge opens the menu; a swipe left or a tap on the uncovered content closes it.
 */
public class XMenu extends FrameLayout {

	private final FrameLayout menuFrame;
	private final FrameLayout contentFrame;
	private final int touchSlop;
	private final int edgeWidth;
	private int menuWidth;
	private boolean menuShowing;
	private boolean dragging;
	private float downX;

	public XMenu(Context context) {
		this(context, null);
	}

	public XMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		edgeWidth = (int) (20 * getResources().getDisplayMetrics().density);
		menuFrame = new FrameLayout(context);
		menuFrame.setVisibility(INVISIBLE);
		contentFrame = new FrameLayout(context);
		addView(menuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.START));
		addView(contentFrame);
	}

	public void setMenu(int layoutRes) {
		LayoutInflater.from(getContext()).inflate(layoutRes, menuFrame, true);
	}

	public void setContent(int layoutRes) {
		LayoutInflater.from(getContext()).inflate(layoutRes, contentFrame, true);
	}

	public void setMenuWidth(int width) {
		menuWidth = width;
		menuFrame.getLayoutParams().width = width;
		menuFrame.requestLayout();
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void closeMenu() {
		slideTo(false);
	}

	/** Closes the menu so that the content shows, as closeMenu. */
	public void showContent() {
		slideTo(false);
	}

	public void toggle() {
		slideTo(!menuShowing);
	}

	private void slideTo(final boolean open) {
		menuShowing = open;
		menuFrame.setVisibility(VISIBLE);
		contentFrame.animate().translationX(open ? menuWidth : 0).withEndAction(new Runnable() {
			@Override
			public void run() {
				menuFrame.setVisibility(menuShowing ? VISIBLE : INVISIBLE);
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				dragging = false;
				// A touch on the uncovered content only closes the menu.
				return menuShowing && downX > menuWidth;
			case MotionEvent.ACTION_MOVE:
				return startsDrag(ev);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float offset = Math.max(0, Math.min(menuWidth, (menuShowing ? menuWidth : 0) + ev.getX() - downX));
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (dragging || startsDrag(ev)) {
					menuFrame.setVisibility(VISIBLE);
					contentFrame.setTranslationX(offset);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (dragging || menuShowing && downX > menuWidth) {
					slideTo(dragging && offset > menuWidth / 2);
				}
				break;
		}
		return true;
	}

	/** A drag starts with a swipe left while the menu shows, or a swipe right from the left edge. */
	private boolean startsDrag(MotionEvent ev) {
		float dx = ev.getX() - downX;
		dragging = menuShowing ? dx < -touchSlop : downX < edgeWidth && dx > touchSlop;
		return dragging;
	}
}
