package lib.player.app.listener.callback;

import listener.ui.NoOpListener;

/**
 * The playback control bar listener: NoOpListener under the name PlaybackFragment takes.
 */
public class PlayerCallbackHolder extends NoOpListener {
}
