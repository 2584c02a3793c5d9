package com.taltalia.eye.fragment;

import android.os.Handler;
import android.os.SystemClock;

import app.play.model.DeviceInfo;

import com.Player.Core.PlayerCore;
import com.taltalia.eye.app.ActionRunnable;

class PreviewWaitTask extends ActionRunnable {

    final PreviewFragment fragment;
    final PlayerCore core;
    final Handler handler;
    final int windowIndex;
    final DeviceInfo deviceInfo;

    PreviewWaitTask(PreviewFragment fragment, int type, PlayerCore core, Handler handler, int windowIndex, DeviceInfo deviceInfo){
        super(type);
        this.fragment = fragment;
        this.core = core;
        this.handler = handler;
        this.windowIndex = windowIndex;
        this.deviceInfo = deviceInfo;
    }

    @Override
    public void run() {
        // Waits about 500 ms in 20 ms steps, which is 25 sleeps. It abandons the task whenever
        // the window count no longer equals type (the count when it was queued), and checks once
        // more after the wait.
        int i = 0;
        while (i < 500){
            if(this.type != fragment.layoutHelper.getWindowNum()){
                return;
            }

            SystemClock.sleep(20);

            i += 20;
        }
        if(this.type != fragment.layoutHelper.getWindowNum()){
            return;
        }

        fragment.stopCore(core);

        handler.post(new PreviewStartCallback(this));
    }
}
