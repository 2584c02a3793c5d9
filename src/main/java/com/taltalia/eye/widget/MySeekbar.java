/*
 * Draws a slider over the middle 80% of the screen width and turns a drag into a whole-number
 * step. onTouchEvent moves the thumb, recomputes the step and redraws. onDraw paints the track,
 * the filled part and a round thumb labelled with the step. On finger-up the step and x are stored
 * in the static lastResult, which every instance shares.
 */
package com.taltalia.eye.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import app.play.model.StepPosition;

import com.taltalia.eye.utils.AppSettings;
import com.tvviewer.eye.R;

public class MySeekbar extends View {
	
	/**
	 * Set only on ACTION_UP; if the gesture had no move, it takes the step from the last drag, or
	 * 0 before any drag.
	 */
	public static StepPosition lastResult;
	private int step;
	private Paint trackPaint = new Paint();
	private Paint progressPaint = new Paint();
	private Paint thumbPaint = new Paint();
	private Paint textPaint = new Paint();
	private int screenWidth = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
			.getDefaultDisplay().getWidth();
	/**
	 * When the stored value is -1 the thumb starts at 29/50 of the width. On a 1000 px screen that
	 * is 580, which the step formula maps to step 5, the default label.
	 */
	private int position = AppSettings.getInstance(getContext()).getPosition() == -1 ? screenWidth * 29 / 50
			: AppSettings.getInstance(getContext()).getPosition(); // position is not a fixed value
	private String cloudStep = AppSettings.getInstance(getContext()).getCloudStep() == 0 ? "5"
			: Integer.toString(AppSettings.getInstance(getContext()).getCloudStep());

	public MySeekbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		trackPaint.setAntiAlias(true);
		progressPaint.setAntiAlias(true);
		thumbPaint.setAntiAlias(true);
		textPaint.setAntiAlias(true);

		trackPaint.setColor(Color.GRAY);
		trackPaint.setStyle(Paint.Style.FILL);
		canvas.drawRect(screenWidth / 10, 35, screenWidth * 9 / 10, 40, trackPaint);

		progressPaint.setColor(getResources().getColor(R.color.ptz_seekbar));
		progressPaint.setStyle(Paint.Style.FILL);
		canvas.drawRect(screenWidth / 10, 35, position, 40, progressPaint);

		thumbPaint.setColor(getResources().getColor(R.color.ptz_seekbar));
		thumbPaint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(position, 40 - 3, 20, thumbPaint);

		if(Integer.parseInt(cloudStep) < 10){
			textPaint.setColor(Color.WHITE);
			textPaint.setTextSize(25);
			textPaint.setStyle(Paint.Style.FILL);
			canvas.drawText(cloudStep, position-8, 40+5, textPaint);
		}else {
			textPaint.setColor(Color.WHITE);
			textPaint.setTextSize(25);
			textPaint.setStyle(Paint.Style.FILL);
			canvas.drawText(cloudStep , position-15, 40+5, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_MOVE:
			int x = (int) event.getX();
			if (x <= screenWidth / 10) {
				x = screenWidth / 10 + 1;
			}
			if (x >= screenWidth * 9 / 10) {
				x = screenWidth * 9 / 10 + 1;
			}
			position = x;
			// The track is cut into 7 equal segments. At width 1000 each is about 114.29 px, so x
			// = 500 gives 400 / 114.29 = 3.5, which becomes step 4.
			double segments = (x - screenWidth / 10) / (screenWidth * (1 - 2 * 0.1) / 7);
			step = (int) segments + 1;
			cloudStep = Integer.toString(step);
			invalidate();// 重绘自定义控件
			break;
		case MotionEvent.ACTION_UP:
			lastResult = new StepPosition(step, position);
		}

		// Returning true for ACTION_DOWN keeps the move and up events of the gesture coming to
		// this view.
		return true;
	}

    /**
     * Neither setter calls invalidate(), so the caller must request the redraw.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    public void setCloudStep(String cloudStep) {
        this.cloudStep = cloudStep;
    }
}
