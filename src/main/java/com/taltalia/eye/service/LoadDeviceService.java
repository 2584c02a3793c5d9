/*
 * Loads the device list in the background through DeviceManager and publishes progress in the
 * static loadState, which other code can poll. On success it broadcasts AppConfig.deviceLoadAction
 * and stops itself. On cancel it marks the load failed and also stops itself.
 */
package com.taltalia.eye.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.config.AppConfig;
import listener.ui.ProgressDialogListener;

import com.taltalia.eye.utils.DeviceManager;
import com.taltalia.eye.utils.Logger;

public class LoadDeviceService extends Service {
    /**
     * Starts at init when the class loads. Nothing in this file resets it, so a later start moves
     * it from success or failed back through Loading.
     */
    public static LoadState loadState;

    static {
        loadState = LoadState.init;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.verbose("service onDestroy");
    }

    public LoadDeviceService() {
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.verbose("onStartCommand");
        DeviceManager.getInstance().loadDevices(new ProgressDialogListener() {
            @Override
            public void onStart() {
                super.onStart();
                Logger.verbose("onStartCommand,onStart");
                loadState = LoadState.Loading;
            }

            @Override
            public void onSuccess(Object result) {
                super.onSuccess(result);
                loadState = LoadState.success;
                Logger.verbose("onStartCommand,sucess sendBroadcast");
                // loadState is already success when this broadcast goes out, so a receiver that
                // reads the field sees the finished state.
                LoadDeviceService.this.sendBroadcast(new Intent(AppConfig.deviceLoadAction));
                LoadDeviceService.this.stopSelf();
            }

            @Override
            public void onCancel() {
                super.onCancel();
                loadState = LoadState.failed;
                LoadDeviceService.this.stopSelf();
            }
        }, getApplicationContext(), false);
        return super.onStartCommand(intent, flags, startId);
    }

    public enum LoadState {
        init, Loading, success, failed
    }
}
