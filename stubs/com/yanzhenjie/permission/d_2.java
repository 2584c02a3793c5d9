// Stand-in for the runtime-permission library's permission names (com.yanzhenjie.permission.d_2,
// named as the callers call it).
package com.yanzhenjie.permission;

import android.Manifest;
import android.os.Build;

public class d_2 {

    public static final class a_2 {
        /**
         * The storage group: reading and writing shared storage below API 29; from API 29 the app
         * keeps its files where it needs no permission (StartActivity asks none there either).
         */
        public static final String[] c = Build.VERSION.SDK_INT >= 29 ? new String[0]
                : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }
}
