// Stand-in for the runtime-permission library's request options (com.yanzhenjie.permission.Options):
// what AndPermission.with gives; here only runtime permissions.
package com.yanzhenjie.permission;

import android.app.Activity;

import com.yanzhenjie.permission.runtime.Runtime;

public class Options {
    private final Activity activity;

    Options(Activity activity) {
        this.activity = activity;
    }

    /** A runtime-permission request. */
    public Runtime runtime() {
        return new Runtime(activity);
    }
}
