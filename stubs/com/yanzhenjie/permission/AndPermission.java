// Stand-in for the runtime-permission library's entry point (com.yanzhenjie.permission.AndPermission):
// AndPermission.with(activity).runtime().permission(permissions).onGranted(granted).onDenied(denied).start()
// asks Android for the permissions not yet granted (see runtime.PermissionRequest).
package com.yanzhenjie.permission;

import android.app.Activity;

import com.yanzhenjie.permission.runtime.PermissionRequest;

public class AndPermission {
    private final Activity activity;

    private AndPermission(Activity activity) {
        this.activity = activity;
    }

    public static AndPermission with(Activity activity) {
        return new AndPermission(activity);
    }

    /** A runtime-permission request; the only kind here. */
    public AndPermission runtime() {
        return this;
    }

    public PermissionRequest permission(String... permissions) {
        return new PermissionRequest(activity, permissions);
    }
}
