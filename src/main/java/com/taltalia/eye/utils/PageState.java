/*
 * Plain holder of a page count, current page index and title; pageCount has no setter, so it is
 * set only by writing the public field.
 */
package com.taltalia.eye.utils;

public class PageState {
    public int pageCount;
    public int pageIndex;
    public String pageTitle;

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageTitle(String title) {
        this.pageTitle = title;
    }

    public String getPageTitle() {
        return pageTitle;
    }
}
