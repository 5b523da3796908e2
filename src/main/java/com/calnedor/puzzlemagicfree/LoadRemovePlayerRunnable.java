/*
 * Runs on the sound thread's handler and releases the finished one-shot player, using the id its
 * playback runnable holds.
 */
package com.calnedor.puzzlemagicfree;

class LoadRemovePlayerRunnable implements Runnable {
    final LoadCompletionListener listener;

    public void run() {
        listener.playbackRunnable.soundPlayerThread.removePlayer(listener.playbackRunnable.id);
    }

    LoadRemovePlayerRunnable(LoadCompletionListener listener) {
        this.listener = listener;
    }
}
