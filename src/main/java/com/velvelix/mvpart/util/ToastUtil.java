/*
 * Shows short toasts through one shared Toast. The first call creates it with the given context,
 * and later calls set new text and duration and show it again, so a new message replaces the one
 * on screen instead of queueing. Null or empty text is ignored.
 */
package com.velvelix.mvpart.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import app.resource.BaseApplication;

public class ToastUtil {

     private static Toast toast;

     public static void show(CharSequence text) {
          show(BaseApplication.getContext(), text);
     }

     public static void show(Context context, CharSequence text) {
          show(context, text, Toast.LENGTH_SHORT);
     }

     private static void show(Context context, CharSequence text, int duration) {
          if (TextUtils.isEmpty(text)) {
               return;
          }
          if (toast == null) {
               toast = Toast.makeText(context, text, duration);
          } else {
               toast.setText(text);
               toast.setDuration(duration);
          }
          toast.show();
     }
}
