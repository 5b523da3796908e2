/*
 * Completion listener for the one-shot players started by LoadPlaybackLoggingRunnable. When
 * playback ends it posts a LoadRemovePlayerRunnable to the sound thread's handler to release the
 * player, unless the thread is already released.
 */
package com.calnedor.puzzlemagicfree;

import android.media.MediaPlayer;

class LoadCompletionListener implements MediaPlayer.OnCompletionListener {
    final LoadPlaybackLoggingRunnable playbackRunnable;

    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playbackRunnable.soundPlayerThread.released) {
            return;
        } else {
            playbackRunnable.soundPlayerThread.handler.post(new LoadRemovePlayerRunnable(this));
            return;
        }
    }

    LoadCompletionListener(LoadPlaybackLoggingRunnable playbackRunnable) {
        this.playbackRunnable = playbackRunnable;
    }
}
