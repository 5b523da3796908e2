/*
 * Runs on the sound thread's handler and releases the player started by LoadPlaybackRunnable,
 * looked up by its id.
 */
package com.calnedor.puzzlemagicfree;

class RemovePlayerRunnable implements Runnable {
    final LoopCompletionListener listener;

    public void run() {
        listener.playbackRunnable.soundPlayerThread.removePlayer(listener.playbackRunnable.id);
    }

    RemovePlayerRunnable(LoopCompletionListener listener) {
        this.listener = listener;
    }
}
