package com.taltalia.eye.widget.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

/**
 * Pinch and double-tap zoom on an ImageView. The image is shown through a matrix: the fit of the
 * scale type, then the user's zoom (1x to 4x) and pan, always kept covering or centred in the
 * view. A drag pans the zoomed image; a double tap zooms to 2x or back.
 */
public class PhotoViewAttacher implements View.OnTouchListener, ViewTreeObserver.OnPreDrawListener {

	private static final float MAX_SCALE = 4f;

	private final ImageView imageView;
	private final Matrix zoomMatrix = new Matrix();
	private final Matrix drawMatrix = new Matrix();
	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleDetector;
	private ImageView.ScaleType scaleType;
	private boolean zoomable = true;
	/** Drawable and view sizes of the last update; the matrix is redone when they change. */
	private String lastSizes;

	public PhotoViewAttacher(ImageView imageView) {
		this.imageView = imageView;
		scaleType = imageView.getScaleType() == ImageView.ScaleType.MATRIX ? ImageView.ScaleType.FIT_CENTER
				: imageView.getScaleType();
		gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				zoomMatrix.postTranslate(-distanceX, -distanceY);
				update();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (getScale() > 1) {
					zoomMatrix.reset();
				} else {
					zoomMatrix.postScale(2, 2, e.getX(), e.getY());
				}
				update();
				return true;
			}
		});
		scaleDetector = new ScaleGestureDetector(imageView.getContext(),
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						float scale = getScale();
						float factor = Math.max(1 / scale, Math.min(MAX_SCALE / scale, detector.getScaleFactor()));
						zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
						update();
						return true;
					}
				});
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		imageView.setOnTouchListener(this);
		imageView.getViewTreeObserver().addOnPreDrawListener(this);
		update();
	}

	/** The fit of the unzoomed image: FIT_XY fills the view, any other fits it whole. */
	public void setScaleType(ImageView.ScaleType scaleType) {
		this.scaleType = scaleType;
		update();
	}

	/** Turns zooming off and shows the image unzoomed, e.g. for a video's still. */
	public void disableZoom() {
		zoomable = false;
		zoomMatrix.reset();
		update();
	}

	/** Detaches from the view and shows the image in its fit again. */
	public void cleanup() {
		imageView.setOnTouchListener(null);
		imageView.getViewTreeObserver().removeOnPreDrawListener(this);
		imageView.setScaleType(scaleType);
	}

	private float getScale() {
		float[] values = new float[9];
		zoomMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	private void update() {
		Drawable drawable = imageView.getDrawable();
		int width = imageView.getWidth();
		int height = imageView.getHeight();
		if (drawable == null || width == 0 || height == 0) {
			return;
		}
		lastSizes = drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight() + "/" + width + "x" + height;
		RectF image = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		drawMatrix.setRectToRect(image, new RectF(0, 0, width, height),
				scaleType == ImageView.ScaleType.FIT_XY ? Matrix.ScaleToFit.FILL : Matrix.ScaleToFit.CENTER);
		drawMatrix.postConcat(zoomMatrix);
		drawMatrix.mapRect(image);
		float dx = fitOffset(image.left, image.right, width);
		float dy = fitOffset(image.top, image.bottom, height);
		zoomMatrix.postTranslate(dx, dy);
		drawMatrix.postTranslate(dx, dy);
		imageView.setImageMatrix(drawMatrix);
	}

	/** The shift that centres a smaller image, or keeps a larger one covering the view. */
	private static float fitOffset(float start, float end, int size) {
		if (end - start <= size) {
			return (size - (end - start)) / 2 - start;
		}
		if (start > 0) {
			return -start;
		}
		return end < size ? size - end : 0;
	}

	@Override
	public boolean onPreDraw() {
		Drawable drawable = imageView.getDrawable();
		if (drawable != null && !(drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight() + "/"
				+ imageView.getWidth() + "x" + imageView.getHeight()).equals(lastSizes)) {
			update();
		}
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (!zoomable) {
			return false;
		}
		// A pinch or a zoomed image keeps the touch from the pager or grid around it.
		v.getParent().requestDisallowInterceptTouchEvent(getScale() > 1 || event.getPointerCount() > 1);
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}
}
