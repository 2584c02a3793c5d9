package com.velvelix.mvpart.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

/**
 * Short names for two of ActivityUtil's requests: requestStorage asks for storage, requestCamera
 * for the camera; both run the callback's run() once granted.
 */
public class PermissionUtil {

    public static abstract class GrantedAction extends ActivityUtil.Callback {
        public GrantedAction(Context context) {
            super(context);
        }

        public abstract void run();

        @Override
        public void onGranted() {
            run();
        }
    }

    public static void requestStorage(Activity activity, GrantedAction callback) {
        ActivityUtil.requestStorage(activity, callback);
    }

    public static void requestCamera(Activity activity, GrantedAction callback) {
        ActivityUtil.request(activity, callback, Manifest.permission.CAMERA);
    }
}
