package com.taltalia.eye.utils;

import android.text.TextUtils;
import android.util.Log;

import com.Player.web.websocket.ClientCore;

/**
 * Copies the cloud client's log to logcat until its thread is interrupted.
 */
public class LogTask implements Runnable {

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            // Waits up to 100 ms for the next line.
            String line = ClientCore.getInstance().CLTLogData(100);
            if (!TextUtils.isEmpty(line)) {
                Log.d("WriteLogThread", line);
            }
        }
    }
}
