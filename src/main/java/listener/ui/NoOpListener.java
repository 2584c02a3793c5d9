package listener.ui;

import app.config.SmartLightMode;
import app.play.listener.BaseListener;

import com.taltalia.eye.fragment.BaseWindowFragment;
import com.taltalia.eye.utils.PageState;

/**
 * Most hooks here have empty bodies, so a subclass overrides only the callbacks it needs.
 */
public class NoOpListener implements BaseListener {

    public void onPageChanged(int pageState) {
    }

    public void onConfigChanged(PageState pageState) {
    }

    public void onVisibilityChanged(boolean isShow) {

    }

    public void onSelectedChanged(boolean isSelect) {

    }

    public void onCountChanged(int count) {

    }

    public void onIndexChanged(int index) {

    }

    public void onDeviceState(SmartLightMode setIR, boolean isShowLoading) {

    }

    public void onLoadingChanged(boolean isShowLoading) {

    }

    public void onRefreshChanged(boolean isRefresh) {

    }

    public void onWindowChanged(BaseWindowFragment.WindowMode windowMode) {

    }

    public void onFocusChanged(boolean isFocus) {
    }

    public void onZoomStateChanged(boolean zoom) {
    }

    public void onPlayStateChanged(boolean play) {
    }

    public void setPlayEnabled(boolean enabled) {
    }

    public void onScrollChanged(boolean isScrollUp) {
        throw null;
    }
}
