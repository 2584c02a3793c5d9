/*
 * Shows text unchanged unless it is longer than 10 characters, in which case a line break goes
 * after the tenth; null shows as empty.
 */
package com.taltalia.eye.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class TimeTextView extends TextView {

    public TimeTextView(Context context) {
        super(context);
    }

    public TimeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        StringBuilder builder = new StringBuilder(text == null ? "" : text);
        if (TextUtils.isEmpty(builder) || builder.length() <= 10){
            super.setText(builder, type);
            return;
        }
        // A 19-character yyyy-MM-dd HH:mm:ss text gets the date on the first line and the space
        // and time on the second.
        builder.insert(10,"\n");
        super.setText(builder, type);
    }
}
