/*
 * Second half of PlayRunnable: runs on the UI handler and starts the held core playing the held
 * file.
 */
package com.taltalia.eye.fragment;

import android.util.Log;

class PlayStartRunnable implements Runnable {

    final PlayRunnable runnable;

    PlayStartRunnable(PlayRunnable runnable){
        this.runnable = runnable;
    }

    @Override
    public void run() {
        Log.i("TAG002", "PLAY");
        runnable.core.Play(runnable.file);
    }
}
