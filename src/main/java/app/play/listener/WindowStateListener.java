package app.play.listener;

/**
 * Reports a change of the windows a page: the old and new number, the window the change is about,
 * and the caller's refresh flag, other flag and page size (see LayoutHelper.changeWindowNum).
 */
public interface WindowStateListener {
    void onLayoutChanged(int oldNum, int newNum, int window, boolean refresh, boolean flag, int pageSize);
}
