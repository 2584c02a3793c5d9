// Stand-in for the runtime-permission library's permission names (com.yanzhenjie.permission.Permission).
package com.yanzhenjie.permission;

import android.Manifest;
import android.os.Build;

public class Permission {

    public static final class Group {
        /**
         * The storage group: reading and writing shared storage below API 29; from API 29 the app
         * keeps its files where it needs no permission (StartActivity asks none there either).
         */
        public static final String[] STORAGE = Build.VERSION.SDK_INT >= 29 ? new String[0]
                : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }
}
