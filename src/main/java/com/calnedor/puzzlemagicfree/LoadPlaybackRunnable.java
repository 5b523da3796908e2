/*
 * The delayed counterpart posted by loadDelayed: when it finally runs it creates the player for
 * the reserved id and starts it once. LoopCompletionListener removes the player when playback
 * completes; after shutdown createPlayer yields null and nothing plays.
 */
package com.calnedor.puzzlemagicfree;

import android.content.Context;
import android.media.MediaPlayer;

class LoadPlaybackRunnable implements Runnable {
    final Context context;

    final int id;

    final int resId;

    final SoundPlayerThread soundPlayerThread;

    final float volume;

    public void run() {
        MediaPlayer mediaPlayer = soundPlayerThread.createPlayer(context, resId, id, volume);
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(new LoopCompletionListener(this));
            mediaPlayer.start();
        }
    }

    LoadPlaybackRunnable(SoundPlayerThread soundPlayerThread, Context context, int resId, int id, float volume, SoundPlayerThread.LoadCallback loadCallback) {
        this.soundPlayerThread = soundPlayerThread;
        this.context = context;
        this.resId = resId;
        this.id = id;
        this.volume = volume;
    }
}
