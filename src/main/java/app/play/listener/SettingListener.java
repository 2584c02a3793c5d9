package app.play.listener;

/**
 * Two setting hooks: a selected mode position, and an enabled flag named isPlaybackMode.
 */
public interface SettingListener {
    void onModeChanged(int position);
    void onEnabledChanged(boolean isPlaybackMode);
}
