package app.play.listener;

/**
 * Two hooks of the play grid adapter: the windows a page (reportPageCount), and its autoPlay flag
 * when playing may start (startPlay).
 */
public interface SettingListener {
    void onModeChanged(int windowCount);
    void onEnabledChanged(boolean autoPlay);
}
