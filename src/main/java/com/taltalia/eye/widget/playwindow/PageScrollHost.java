/*
 * Gives the current page and switches whether parent views may intercept touches.
 */
package com.taltalia.eye.widget.playwindow;

public interface PageScrollHost {
    int getCurrentPage();
    void allowParentIntercept();
    void disallowParentIntercept();
}
