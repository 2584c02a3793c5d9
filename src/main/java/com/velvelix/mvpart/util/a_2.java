package com.velvelix.mvpart.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

/**
 * Short names for two of ActivityUtil's requests: a asks for storage, b for the camera; both run
 * the callback's a() once granted.
 */
public class a_2 {

    public static abstract class i extends ActivityUtil.Callback {
        public i(Context context) {
            super(context);
        }

        public abstract void a();

        @Override
        public void onGranted() {
            a();
        }
    }

    public static void a(Activity activity, i callback) {
        ActivityUtil.requestStorage(activity, callback);
    }

    public static void b(Activity activity, i callback) {
        ActivityUtil.request(activity, callback, Manifest.permission.CAMERA);
    }
}
