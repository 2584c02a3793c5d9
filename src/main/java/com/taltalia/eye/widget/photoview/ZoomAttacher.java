package com.taltalia.eye.widget.photoview;

import android.widget.ImageView;

import com.taltalia.eye.image.MyImageView;

/**
 * Zoom on a play window's image: a PhotoViewAttacher whose fit follows the window's scale mode.
 */
public class ZoomAttacher extends PhotoViewAttacher {

	public ZoomAttacher(MyImageView imageView) {
		super(imageView);
	}

	/** scaleMode 1 keeps the video's aspect ratio (FIT_CENTER); 0 stretches it (FIT_XY). */
	public ZoomAttacher(MyImageView imageView, int scaleMode) {
		super(imageView);
		setScaleType(scaleMode == 1 ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.FIT_XY);
	}
}
