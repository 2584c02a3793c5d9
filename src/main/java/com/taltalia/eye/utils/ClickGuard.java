/*
 * Filters out repeated clicks with static state shared by every caller, so one 500 ms window
 * covers the whole app.
 */
package com.taltalia.eye.utils;

/**
 * <p>Description: 点击卫士类,防重复点击</p>
 *
 */
public class ClickGuard {
    private static long lastClickTime;
    private static long lastClickValue;

    /**
     * 对比时间是否超出500毫秒
     *
     * @return true未超出（重复点击），false超出
     */
    @Deprecated
    public static boolean isFastClick() {
        long time = System.currentTimeMillis();
        if (time - lastClickTime > 500) {
            lastClickTime = time;
            return false;
        }
        return true;
    }

    /**
     * 同一tag在500毫秒内再次点击视为重复点击
     */
    public static boolean isRepeatedClick(int tag) {
        // For example, tag 7 at 0 ms returns false, again at 300 ms returns true, and again at 600
        // ms returns false. The 300 ms repeat does not move lastClickTime, so the window counts
        // from the last accepted click.
        if (tag == lastClickValue) {
            return isFastClick();
        }
        lastClickTime = System.currentTimeMillis();
        lastClickValue = tag;
        return false;
    }
}
