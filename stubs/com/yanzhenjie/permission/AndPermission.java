// Stand-in for the runtime-permission library's entry point (com.yanzhenjie.permission.AndPermission):
// AndPermission.with(activity).runtime().permission(permissions).onGranted(granted).onDenied(denied).start()
// asks Android for the permissions not yet granted (see runtime.PermissionRequest).
package com.yanzhenjie.permission;

import android.app.Activity;

public class AndPermission {

    public static Options with(Activity activity) {
        return new Options(activity);
    }
}
