package app.config;

import com.Player.Core.PlayerCore;

/**
 * Reads whether a player shows live pictures (PlayCoreGetCameraPlayerState 2).
 */
public class PlayingState {
    public static final int PLAYING = 2;

    public static boolean isPlaying(PlayerCore core) {
        return core != null && core.PlayCoreGetCameraPlayerState() == PLAYING;
    }
}
