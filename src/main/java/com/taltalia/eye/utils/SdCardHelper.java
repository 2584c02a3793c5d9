package com.taltalia.eye.utils;

import android.os.Environment;

/**
 * The shared storage the app keeps its pictures, videos, logs and caches on, under
 * "<path>/<app_name>/".
 */
public class SdCardHelper {

    private static final SdCardHelper instance = new SdCardHelper();

    public static SdCardHelper getInstance() {
        return instance;
    }

    public boolean isSdCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public String getSdCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
