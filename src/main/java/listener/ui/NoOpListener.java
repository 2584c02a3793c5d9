/*
 * Base listener whose play-screen hooks, from scale mode to talk, zoom and play state, have empty
 * bodies, so a subclass overrides only the events it cares about. onScrollChanged is the exception
 * to the empty bodies.
 */
package listener.ui;

import app.config.SmartLightMode;
import app.play.listener.BaseListener;

import com.taltalia.eye.fragment.BaseWindowFragment;
import com.taltalia.eye.utils.PageState;

public class NoOpListener implements BaseListener {

    public void onScaleModeChanged(int mode) {
    }

    public void onAlarmOutputChanged(PageState output) {
    }

    public void onVisibilityChanged(boolean isShow) {

    }

    public void onRecordChanged(boolean recording) {

    }

    public void onCountChanged(int count) {

    }

    public void onStreamChanged(int stream) {

    }

    public void onSmartLightChanged(SmartLightMode mode, boolean isClicked) {

    }

    public void onLoadingChanged(boolean isShowLoading) {

    }

    public void onSoundChanged(boolean soundOn) {

    }

    public void onWindowChanged(BaseWindowFragment.WindowMode windowMode) {

    }

    public void onTalkChanged(boolean talking) {
    }

    public void onZoomStateChanged(boolean zoom) {
    }

    public void onPlayStateChanged(boolean play) {
    }

    public void setPlayEnabled(boolean enabled) {
    }

    /**
     * throw null raises a NullPointerException, so a subclass that can receive scroll changes has
     * to override this method.
     */
    public void onScrollChanged(boolean isScrollUp) {
        throw null;
    }
}
