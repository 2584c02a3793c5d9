package app.config;

import com.Player.Core.PlayerCore;

/**
 * Reads the end states of a player: connecting failed (state 3, or a negative error code) and
 * stopped (state 4).
 */
public class PlayerStates {
    public static final int FAILED = 3;
    public static final int STOPPED = 4;

    public static boolean isPlayFailed(PlayerCore core) {
        if (core == null) {
            return false;
        }
        int state = core.PlayCoreGetCameraPlayerState();
        return state == FAILED || state < 0;
    }

    public static boolean isPlayStopped(PlayerCore core) {
        return core != null && core.PlayCoreGetCameraPlayerState() == STOPPED;
    }
}
