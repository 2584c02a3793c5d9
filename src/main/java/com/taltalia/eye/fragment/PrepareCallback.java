/*
 * Runs on the handler that PrepareRunnable posted to and passes that runnable's window, core,
 * device and file to the fragment's initPlayer.
 */
package com.taltalia.eye.fragment;

class PrepareCallback implements Runnable {

    final PrepareRunnable runnable;

    PrepareCallback(PrepareRunnable runnable){
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.fragment.initPlayer(runnable.windowIndex, runnable.core, runnable.deviceInfo, runnable.file);
    }
}
