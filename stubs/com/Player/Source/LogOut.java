// Stand-in for the camera SDK's log switch (com.Player.Source.LogOut): debug lines go to logcat
// while isShow is set.
package com.Player.Source;

import android.util.Log;

public class LogOut {
    public static boolean isShow;

    public static void d(String tag, String msg) {
        if (isShow) {
            Log.d(tag, msg);
        }
    }
}
