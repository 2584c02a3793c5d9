/*
 * Overlays eight arrow images on the edges and corners of a RelativeLayout as direction cues.
 * initViews builds all eight hidden. showArrow and hideArrow start or stop an arrow's animated
 * background and switch its visibility. Each one-direction method shows one arrow and hides the
 * other seven, and hideAll clears them all. The Direction value picks the view in every switch, so
 * a new direction needs a view, a layout rule and a case in getDrawable, showArrow and hideArrow.
 */
package com.taltalia.eye.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tvviewer.eye.R;

public class PTZView extends RelativeLayout {

    /**
     * There is one view per Direction value; all eight are created and added in initViews, so they
     * are non-null after either constructor.
     */
    private ImageView leftView;
    private ImageView topView;
    private ImageView rightView;
    private ImageView bottomView;
    private ImageView leftTopView;
    private ImageView rightTopView;
    private ImageView leftBottomView;
    private ImageView rightBottomView;

    /**
     * Names the eight arrows; the switches in getDrawable, showArrow and hideArrow each map every
     * value to its own view.
     */
    public enum Direction {

        Left, Top, Right, Bottom, Left_top, Left_Bottom, Right_Top, Right_Bottom
    }

    /**
     * Both constructors run initViews, so inflated instances and instances built in code get the
     * same eight children.
     */
    public PTZView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PTZView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Must run once per instance: a second call would add eight more children while the fields
     * point only at the newest ones.
     */
    private void initViews() {
        leftView = new ImageView(getContext());
        topView = new ImageView(getContext());
        rightView = new ImageView(getContext());
        bottomView = new ImageView(getContext());
        leftTopView = new ImageView(getContext());
        rightTopView = new ImageView(getContext());
        leftBottomView = new ImageView(getContext());
        rightBottomView = new ImageView(getContext());
        // These backgrounds must be AnimationDrawable resources, since getDrawable casts each one
        // to that type.
        leftView.setBackgroundResource(R.drawable.ptz_left);
        topView.setBackgroundResource(R.drawable.ptz_up);
        rightView.setBackgroundResource(R.drawable.ptz_right);
        bottomView.setBackgroundResource(R.drawable.ptz_down);
        leftTopView.setBackgroundResource(R.drawable.ptz_left_up);
        leftBottomView.setBackgroundResource(R.drawable.ptz_left_down);
        rightTopView.setBackgroundResource(R.drawable.ptz_right_up);
        rightBottomView.setBackgroundResource(R.drawable.ptz_rightdown);
        // WRAP_CONTENT keeps each arrow at its drawable's size; the rules centre each of the four
        // edge arrows along its side.
        LayoutParams leftLayout = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        leftLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        leftLayout.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        LayoutParams topLayout = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        topLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        topLayout.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

        LayoutParams rightLayout = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        rightLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // addRule with one argument sets the rule to TRUE, so this matches the two-argument form
        // used for the other sides.
        rightLayout.addRule(RelativeLayout.CENTER_VERTICAL);

        LayoutParams bottomLayout = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        bottomLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomLayout.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

        LayoutParams leftTopLayout = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        leftTopLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Repeats the rule above. With no vertical rule RelativeLayout places the child at the
        // top, so this arrow sits in the top-left corner.
        leftTopLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

        LayoutParams rightTopLayout = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        rightTopLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Same pattern: right alignment is set twice and the top position comes by default, which
        // gives the top-right corner.
        rightTopLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

        LayoutParams leftBottomLayout = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // Bottom plus left alignment puts this arrow in the bottom-left corner; the next layout
        // does the same on the right.
        leftBottomLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        leftBottomLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

        LayoutParams rightBottomLayout = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        rightBottomLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rightBottomLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

        // All arrows start hidden and take no space until a show method runs.
        leftView.setVisibility(View.GONE);
        topView.setVisibility(View.GONE);
        rightView.setVisibility(View.GONE);
        bottomView.setVisibility(View.GONE);
        leftTopView.setVisibility(View.GONE);
        rightTopView.setVisibility(View.GONE);
        leftBottomView.setVisibility(View.GONE);
        rightBottomView.setVisibility(View.GONE);

        // Each LayoutParams is passed with its view, so the relative rules above apply to that
        // child only.
        addView(leftView, leftLayout);
        addView(topView, topLayout);
        addView(rightView, rightLayout);
        addView(bottomView, bottomLayout);
        addView(leftTopView, leftTopLayout);
        addView(rightTopView, rightTopLayout);
        addView(leftBottomView, leftBottomLayout);
        addView(rightBottomView, rightBottomLayout);
    }

    /**
     * Returns the background of the arrow for d, cast to AnimationDrawable. It is null only when
     * that view has no background, and a background of another type throws ClassCastException. A
     * null d throws NullPointerException at the switch.
     */
    public AnimationDrawable getDrawable(Direction d) {
        AnimationDrawable animationDrawable = null;
        switch (d) {

            case Left:
                animationDrawable = (AnimationDrawable) leftView.getBackground();
                break;
            case Top:
                animationDrawable = (AnimationDrawable) topView.getBackground();
                break;
            case Right:
                animationDrawable = (AnimationDrawable) rightView.getBackground();

                break;
            case Bottom:
                animationDrawable = (AnimationDrawable) bottomView.getBackground();
                break;
            case Left_top:
                animationDrawable = (AnimationDrawable) leftTopView.getBackground();
                break;
            case Left_Bottom:
                animationDrawable = (AnimationDrawable) leftBottomView.getBackground();
                break;
            case Right_Top:
                animationDrawable = (AnimationDrawable) rightTopView.getBackground();
                break;
            case Right_Bottom:
                animationDrawable = (AnimationDrawable) rightBottomView.getBackground();
                break;
        }
        return animationDrawable;
    }

    /**
     * Starts the arrow's animation only when it is not running, then makes the view visible.
     * Calling it again for an arrow already shown changes nothing visible.
     */
    public void showArrow(Direction d) {
        AnimationDrawable animationDrawable = getDrawable(d);
        if (animationDrawable != null) {
            if (!animationDrawable.isRunning()) {
                animationDrawable.start();
            }
        }
        // Each case touches only the view for d; the other arrows keep their current state.
        switch (d) {

            case Left:
                leftView.setVisibility(View.VISIBLE);
                break;
            case Top:
                topView.setVisibility(View.VISIBLE);
                break;
            case Right:
                rightView.setVisibility(View.VISIBLE);
                break;
            case Bottom:
                bottomView.setVisibility(View.VISIBLE);
                break;
            case Left_top:
                leftTopView.setVisibility(View.VISIBLE);
                break;
            case Left_Bottom:
                leftBottomView.setVisibility(View.VISIBLE);
                break;
            case Right_Top:
                rightTopView.setVisibility(View.VISIBLE);
                break;
            case Right_Bottom:
                rightBottomView.setVisibility(View.VISIBLE);
                break;
        }

    }

    /**
     * Mirrors showArrow: it stops a running animation, then sets the view to GONE, so hidden
     * arrows also take no space in the layout.
     */
    public void hideArrow(Direction d) {
        AnimationDrawable animationDrawable = getDrawable(d);
        if (animationDrawable != null) {
            if (animationDrawable.isRunning()) {
                animationDrawable.stop();
            }
        }
        switch (d) {

            case Left:
                leftView.setVisibility(View.GONE);
                break;
            case Top:
                topView.setVisibility(View.GONE);
                break;
            case Right:
                rightView.setVisibility(View.GONE);
                break;
            case Bottom:
                bottomView.setVisibility(View.GONE);
                break;
            case Left_top:
                leftTopView.setVisibility(View.GONE);
                break;
            case Left_Bottom:
                leftBottomView.setVisibility(View.GONE);
                break;
            case Right_Top:
                rightTopView.setVisibility(View.GONE);
                break;
            case Right_Bottom:
                rightBottomView.setVisibility(View.GONE);
                break;
        }

    }

    /**
     * Leaves only the top-left arrow visible. It shows that arrow and hides each of the other
     * seven, so the result does not depend on which arrow was showing before.
     */
    public void showLeftTop() {
        showArrow(Direction.Left_top);
        hideArrow(Direction.Top);
        hideArrow(Direction.Right_Bottom);
        hideArrow(Direction.Bottom);
        hideArrow(Direction.Right);
        hideArrow(Direction.Right_Top);
        hideArrow(Direction.Left);
        hideArrow(Direction.Left_Bottom);
    }

    /**
     * Same pattern as showLeftTop, for the bottom-left arrow.
     */
    public void showLeftBottom() {
        showArrow(Direction.Left_Bottom);
        hideArrow(Direction.Top);
        hideArrow(Direction.Right_Bottom);
        hideArrow(Direction.Bottom);
        hideArrow(Direction.Right);
        hideArrow(Direction.Right_Top);
        hideArrow(Direction.Left);
        hideArrow(Direction.Left_top);
    }

    /**
     * Same pattern for the bottom-right arrow. The hide order differs between these methods, but
     * each hides the same seven other arrows.
     */
    public void showRightBottom() {
        showArrow(Direction.Right_Bottom);
        hideArrow(Direction.Top);
        hideArrow(Direction.Left);
        hideArrow(Direction.Bottom);
        hideArrow(Direction.Right);
        hideArrow(Direction.Right_Top);
        hideArrow(Direction.Left_top);
        hideArrow(Direction.Left_Bottom);
    }

    /**
     * Same pattern for the top-right arrow.
     */
    public void showRightTop() {
        showArrow(Direction.Right_Top);
        hideArrow(Direction.Top);
        hideArrow(Direction.Left);
        hideArrow(Direction.Bottom);
        hideArrow(Direction.Right);
        hideArrow(Direction.Right_Bottom);
        hideArrow(Direction.Left_top);
        hideArrow(Direction.Left_Bottom);
    }

    /**
     * Same pattern for the top arrow.
     */
    public void showTop() {
        showArrow(Direction.Top);
        hideArrow(Direction.Left_Bottom);
        hideArrow(Direction.Right_Bottom);
        hideArrow(Direction.Bottom);
        hideArrow(Direction.Right);
        hideArrow(Direction.Right_Top);
        hideArrow(Direction.Left);
        hideArrow(Direction.Left_top);
    }

    /**
     * Same pattern for the bottom arrow.
     */
    public void showBottom() {
        showArrow(Direction.Bottom);
        hideArrow(Direction.Top);
        hideArrow(Direction.Right_Bottom);
        hideArrow(Direction.Left_Bottom);
        hideArrow(Direction.Right);
        hideArrow(Direction.Right_Top);
        hideArrow(Direction.Left);
        hideArrow(Direction.Left_top);
    }

    /**
     * Same pattern for the right arrow.
     */
    public void showRight() {
        showArrow(Direction.Right);
        hideArrow(Direction.Top);
        hideArrow(Direction.Left);
        hideArrow(Direction.Bottom);
        hideArrow(Direction.Right_Top);
        hideArrow(Direction.Right_Bottom);
        hideArrow(Direction.Left_top);
        hideArrow(Direction.Left_Bottom);
    }

    /**
     * Same pattern for the left arrow.
     */
    public void showLeft() {
        showArrow(Direction.Left);
        hideArrow(Direction.Top);
        hideArrow(Direction.Right_Bottom);
        hideArrow(Direction.Bottom);
        hideArrow(Direction.Right);
        hideArrow(Direction.Right_Top);
        hideArrow(Direction.Left_top);
        hideArrow(Direction.Left_Bottom);
    }

    /**
     * Stops and hides all eight arrows, which gives the same visible state initViews leaves.
     */
    public void hideAll() {
        hideArrow(Direction.Left);
        hideArrow(Direction.Top);
        hideArrow(Direction.Right);
        hideArrow(Direction.Bottom);
        hideArrow(Direction.Left_top);
        hideArrow(Direction.Left_Bottom);
        hideArrow(Direction.Right_Top);
        hideArrow(Direction.Right_Bottom);
    }
}
