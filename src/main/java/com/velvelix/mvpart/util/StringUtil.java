/*
 * Treats null, empty and strings that trim() empties as blank.
 */
package com.velvelix.mvpart.util;

public class StringUtil {
     public static boolean isBlank(String str) {
          return str == null || str.trim().length() == 0;
     }
}
