/*
 * Returns the package name of the given context's application.
 */
package com.velvelix.mvpart.util;

import android.content.Context;

public class PackageUtil {
     public static String getAppPackageName(Context context) {
          return context.getPackageName();
     }
}
