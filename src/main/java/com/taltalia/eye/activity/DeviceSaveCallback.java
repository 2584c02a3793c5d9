/*
 * Listener that saveDevice passes to DeviceManager.addDeviceChannels. On success it captures the
 * channel field's text and runs a ChannelTask on the shared executor to re-check the count. On
 * cancel it toasts the modify failure and sends -1 to the progress handler.
 */
package com.taltalia.eye.activity;

import android.os.Handler;

import app.device.core.component.AppComponent;
import listener.ui.ProgressDialogListener;

import com.Player.Core.PlayerClient;
import com.taltalia.eye.utils.MessageUtils;
import com.tvviewer.eye.R;

class DeviceSaveCallback extends ProgressDialogListener {
    final int type;
    final PlayerClient client;
    final Handler callback;
    final AddDeviceActivity activity;

    DeviceSaveCallback(final AddDeviceActivity activity, final int typeValue, final PlayerClient client, final Handler callback) {
        super();
        this.activity = activity;
        this.type = typeValue;
        this.client = client;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Object object) {
        super.onSuccess(object);
        // Captured before the query, so ChannelTask can report this as the previous count in arg2.
        final String chnl = this.activity.getTextOf(this.activity.channelEdit);
        AppComponent.getInstance().getExecutor().execute(new ChannelTask(this, chnl));
    }

    @Override
    public void onCancel() {
        super.onCancel();
        this.activity.showToast(this.activity.getString(R.string.modify_fail));
        MessageUtils.send(this.callback, -1);
    }
}
