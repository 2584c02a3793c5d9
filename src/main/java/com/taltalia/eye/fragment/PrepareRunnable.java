/*
 * Stops a player core through the fragment, then posts PrepareCallback to the given handler.
 * initPlayer therefore runs for the same window, device and file only after stopCore has returned,
 * on whatever thread the handler serves.
 */
package com.taltalia.eye.fragment;

import android.os.Handler;

import app.play.model.DeviceInfo;

import com.Player.Core.PlayerCore;
import com.Player.Source.TVideoFile;

class PrepareRunnable implements Runnable {
    final PlaybackFragment fragment;
    final PlayerCore core;
    final Handler handler;
    final int windowIndex;
    final DeviceInfo deviceInfo;
    final TVideoFile file;

    PrepareRunnable(PlaybackFragment fragment, PlayerCore playerCore, Handler handler, int windowIndex, DeviceInfo deviceInfo, TVideoFile file){
        this.fragment = fragment;
        this.core = playerCore;
        this.handler = handler;
        this.windowIndex = windowIndex;
        this.deviceInfo = deviceInfo;
        this.file = file;
    }

    @Override
    public void run() {
        fragment.stopCore(core);
        handler.post(new PrepareCallback(this));
    }
}
