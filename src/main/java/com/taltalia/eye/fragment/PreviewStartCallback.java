/*
 * Posted by PreviewWaitTask once its wait has succeeded. It starts live play of the task's core
 * and device in the task's window.
 */
package com.taltalia.eye.fragment;

class PreviewStartCallback implements Runnable {

    final PreviewWaitTask runnable;

    PreviewStartCallback(PreviewWaitTask runnable){
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.fragment.play(runnable.windowIndex, runnable.core, runnable.deviceInfo, true);
    }
}
