/*
 * Extends ImageView to report its measured size to one optional listener. Each measure pass first
 * lets ImageView compute the size, then forwards the measured width and height to the listener.
 */
package com.taltalia.eye.image;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MyImageView extends ImageView {

    private OnMeasureListener measureListener;

    public MyImageView(Context context) {
        super(context);
    }

    public MyImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Can fire several times for one layout, since the framework may measure a view more than
     * once, and each call carries that pass's size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (measureListener!=null){
            measureListener.onMeasured(getMeasuredWidth(), getMeasuredHeight());
        }
    }

    /**
     * Holds a single listener; a new one replaces the old, and null stops the callbacks.
     */
    public void setOnMeasureListener(OnMeasureListener listener){
        measureListener = listener;
    }

    public interface OnMeasureListener {
        void onMeasured(int width, int height);
    }

}
