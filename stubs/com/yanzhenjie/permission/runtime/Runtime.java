// Stand-in for the runtime-permission library's runtime option (com.yanzhenjie.permission.runtime.Runtime):
// names the permissions of a request.
package com.yanzhenjie.permission.runtime;

import android.app.Activity;

public class Runtime {
    private final Activity activity;

    public Runtime(Activity activity) {
        this.activity = activity;
    }

    public PermissionRequest permission(String... permissions) {
        return new PermissionRequest(activity, permissions);
    }
}
