/*
 * Background step of a modify: after DeviceSaveCallback reports the save, it asks the device again
 * for its channel count with the credentials now in the form. It then posts MODIFY_CHANNEL_NUM to
 * the activity's channelHandler with the new count in arg1, the count captured at save time in
 * arg2 and the progress handler in obj.
 */
package com.taltalia.eye.activity;

import android.os.Message;

/**
 * Queries the channel count for the saved device and posts it to channelHandler as
 * MODIFY_CHANNEL_NUM.
 */
class ChannelTask implements Runnable {
    final DeviceSaveCallback saveCallback;
    final String channelText;

    ChannelTask(DeviceSaveCallback saveCallback, String channelText) {
        this.saveCallback = saveCallback;
        this.channelText = channelText;
    }

    @Override
    public void run() {
        // Stays 0 when the type matches neither code, which channelHandler treats as a failed
        // query and only reloads the list.
        int num = 0;
        if (this.saveCallback.type == AddDeviceActivity.typeSerial) {
            num = this.saveCallback.client.CameraGetDevChNum(this.saveCallback.activity.getTextOf(this.saveCallback.activity.serialEdit),
                    this.saveCallback.activity.getTextOf(this.saveCallback.activity.usernameEdit),
                    this.saveCallback.activity.getTextOf(this.saveCallback.activity.passwordEdit));
        } else if (saveCallback.type == AddDeviceActivity.typeIp) {
            num = saveCallback.client.CameraGetDevChNum(1009,
                    this.saveCallback.activity.getTextOf(this.saveCallback.activity.serverEdit),
                    Integer.parseInt(this.saveCallback.activity.getTextOf(this.saveCallback.activity.serverPortEdit)),
                    this.saveCallback.activity.getTextOf(this.saveCallback.activity.usernameEdit), this.saveCallback.activity.getTextOf(this.saveCallback.activity.passwordEdit));
        }
        Message msg = new Message();
        msg.what = AddDeviceActivity.MODIFY_CHANNEL_NUM;
        msg.arg1 = num;
        // channelText must hold an integer, since parseInt throws otherwise.
        msg.arg2 = Integer.parseInt(this.channelText);
        msg.obj = saveCallback.callback;
        this.saveCallback.activity.channelHandler.sendMessage(msg);
    }
}
