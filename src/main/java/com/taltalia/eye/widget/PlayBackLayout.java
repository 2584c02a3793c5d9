/*
 * Binds the playback screen's menu container, scale panel and scale button after inflation. It
 * registers itself with the window grid as its Displayable, so the grid can call show() to toggle
 * those three controls together.
 */
package com.taltalia.eye.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import app.play.listener.Displayable;

import com.taltalia.eye.widget.playwindow.PagedDragDropGrid;
import com.tvviewer.eye.R;

public class PlayBackLayout extends RelativeLayout implements Displayable {
    private ViewGroup menuLayoutContainer;
    private ScalePanel scalePanel;
    private Button scaleAdjustButton;
    private PagedDragDropGrid windowGrid;
    /**
     * Starts true to match the inflated controls, so the first show() hides them and the second
     * brings them back.
     */
    private boolean visible = true;

    public PlayBackLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PlayBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayBackLayout(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These ids must exist among the inflated children. A missing grid fails at once on the
        // listener call below, and any other missing control fails in show().
        menuLayoutContainer = (ViewGroup) findViewById(R.id.menu_layout_container);
        scalePanel = (ScalePanel) findViewById(R.id.scalePanel);
        scaleAdjustButton = (Button) findViewById(R.id.scaleAdjustBtn);
        windowGrid = (PagedDragDropGrid) findViewById(R.id.gv_windows);
        windowGrid.setHideOrShowListener(this);
        findViewById(R.id.layout_padding);

    }
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Despite its name, it flips the state on each call and applies VISIBLE or GONE to all three
     * controls.
     */
    @Override
    public void show() {
        visible = !visible;
        int visibility = visible ? View.VISIBLE : View.GONE;
        this.menuLayoutContainer.setVisibility(visibility);
        this.scalePanel.setVisibility(visibility);
        this.scaleAdjustButton.setVisibility(visibility);
    }
}
