package app.play.model;

import app.play.listener.WindowStateListener;

/**
 * The number of windows a page of the play grid shows (1, 4, 9 or 16; 0 before the first layout).
 * A change is reported to the listener with the old and the new number.
 */
public class LayoutHelper {
    private int windowNum;
    private WindowStateListener listener;

    public void setListener(WindowStateListener listener) {
        this.listener = listener;
    }

    /** Sets the number without reporting a change. */
    public void setWindowNum(int windowNum) {
        this.windowNum = windowNum;
    }

    public int getWindowNum() {
        return windowNum;
    }

    public int getWindowCount() {
        return windowNum;
    }

    public int getCellsPerPage() {
        return windowNum;
    }

    /**
     * Switches to newNum windows a page; the listener gets the old and new number, the window the
     * change is about, and the caller's flags and page size (negative: work it out).
     */
    public void changeWindowNum(int newNum, int window, boolean refresh, boolean flag, int pageSize) {
        int oldNum = windowNum;
        windowNum = newNum;
        if (listener != null) {
            listener.onLayoutChanged(oldNum, newNum, window, refresh, flag, pageSize);
        }
    }

    public void changeLayout(int newNum, int window, boolean refresh, boolean flag, int pageSize) {
        changeWindowNum(newNum, window, refresh, flag, pageSize);
    }
}
