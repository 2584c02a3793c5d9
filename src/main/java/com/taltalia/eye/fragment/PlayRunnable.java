/*
 * Background step that stops the player core if it is still running, then posts PlayStartRunnable
 * to the fragment's UI handler, which starts playing the file.
 */
package com.taltalia.eye.fragment;

import com.Player.Core.PlayerCore;
import com.Player.Source.TVideoFile;

class PlayRunnable implements Runnable {
    final PlaybackFragment fragment;
    final PlayerCore core;
    final TVideoFile file;

    PlayRunnable(PlaybackFragment fragment, PlayerCore playerCore, TVideoFile file){
        this.fragment = fragment;
        this.core = playerCore;
        this.file = file;
    }

    @Override
    public void run() {
        if(!core.isStop){
            core.Stop();
        }

        fragment.uiHandler.post(new PlayStartRunnable(this));
    }
}
