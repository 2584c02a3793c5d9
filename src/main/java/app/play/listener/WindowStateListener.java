package app.play.listener;

/**
 * Reports one window's x/y position, its log and bandwidth flags, and a bandwidth value.
 */
public interface WindowStateListener {
    void onLayoutChanged(int windowIndex, int x, int y, boolean isLog, boolean isBandwidth, int bandwidth);
}
