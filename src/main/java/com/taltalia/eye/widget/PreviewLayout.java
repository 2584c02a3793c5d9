/*
 * Lays out the preview screen. After inflation it binds the page indicator, speed label, vertical
 * menu and menu container, and registers with the window grid so the grid's show() calls toggle
 * them together. In portrait, each layout pass also moves the indicator and the speed label to
 * just above the menu.
 */
package com.taltalia.eye.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.play.listener.Displayable;

import com.taltalia.eye.utils.CommonUtils;
import com.taltalia.eye.utils.DensityUtil;
import com.taltalia.eye.widget.playwindow.PagedDragDropGrid;
import com.tvviewer.eye.R;

/**
 * 预览页面布局类
 */
public class PreviewLayout extends RelativeLayout implements Displayable {

	private TextView speedText;
	private CircleFlowIndicator indicator;
	private ViewGroup menuVertical;
	private View menuLayoutContainer;
	private PagedDragDropGrid windowGrid;
	/**
	 * Starts true even though the vertical menu is hidden on inflate. The first show() therefore
	 * hides the other three controls, and the second shows all four.
	 */
	private boolean visible = true;
	private int anchorTop;
	private Context context;

	public PreviewLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
	}

	public PreviewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public PreviewLayout(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		indicator = (CircleFlowIndicator) findViewById(R.id.indicator);
		speedText = (TextView) findViewById(R.id.tv_speed);
		menuVertical = (ViewGroup) findViewById(R.id.menu_vertical);
		menuVertical.setVisibility(GONE);
		menuLayoutContainer = findViewById(R.id.menu_layout_container);
		findViewById(R.id.layout_dev_list);
		windowGrid = (PagedDragDropGrid) findViewById(R.id.gv_windows);
		windowGrid.setHideOrShowListener(this);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// super.onLayout runs first, so the positions set below replace the ones RelativeLayout
		// just assigned; every layout pass repeats the move.
		super.onLayout(changed, left, top, right, bottom);
		if (CommonUtils.isPortrait(getContext())) {
			// Depends on the child order in the layout XML: index 2 must be a ViewGroup, and index
			// 5 must be the menu whose top anchors both moves.
			ViewGroup splitLayout = (ViewGroup) getChildAt(2);
			View windows = splitLayout.getChildAt(0);
			windows.getBottom();
			View menuLayout = getChildAt(5);
			anchorTop = menuLayout.getTop();
			// top of count indicator
			int indicatorLeft = indicator.getLeft();
			int indicatorRight = indicator.getRight();
			// Both views get the same top, 26 dp converted by dip2px above the anchor. If that
			// gives 78 and the menu top is 1200, each view starts at 1122, extends down by its
			// measured height and keeps its left and right.
			int indicatorPadding = DensityUtil.dip2px(context, 26);
			int indicatorTop = anchorTop - indicatorPadding;
			int indicatorBottom = indicatorTop + indicator.getMeasuredHeight();
			indicator.layout(indicatorLeft, indicatorTop, indicatorRight, indicatorBottom);
			// speed is on top of count indicator
			int speedPadding = DensityUtil.dip2px(context, 26);
			int speedTop = anchorTop - speedPadding;
			int speedBottom = speedTop + speedText.getMeasuredHeight();
			int speedLeft = speedText.getLeft();
			int speedRight = speedText.getRight();
			speedText.layout(speedLeft, speedTop, speedRight, speedBottom);
		}
	}

	@Override
	public void show() {
		visible = !visible;
		int visibility = visible ? View.VISIBLE : View.GONE;
		indicator.setVisibility(visibility);
		speedText.setVisibility(visibility);
		menuVertical.setVisibility(visibility);
		menuLayoutContainer.setVisibility(visibility);
	}
}
