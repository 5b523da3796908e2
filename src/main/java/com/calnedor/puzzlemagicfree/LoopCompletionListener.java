/*
 * Completion listener for the non-looping players started by LoadPlaybackRunnable. On completion
 * it posts a RemovePlayerRunnable to the sound thread's handler, unless the thread is already
 * released.
 */
package com.calnedor.puzzlemagicfree;

import android.media.MediaPlayer;

class LoopCompletionListener implements MediaPlayer.OnCompletionListener {
    final LoadPlaybackRunnable playbackRunnable;

    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playbackRunnable.soundPlayerThread.released) {
            return;
        } else {
            playbackRunnable.soundPlayerThread.handler.post(new RemovePlayerRunnable(this));
            return;
        }
    }

    LoopCompletionListener(LoadPlaybackRunnable playbackRunnable) {
        this.playbackRunnable = playbackRunnable;
    }
}
