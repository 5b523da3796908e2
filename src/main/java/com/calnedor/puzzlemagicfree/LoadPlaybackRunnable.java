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
        MediaPlayer mediaplayer = soundPlayerThread.createPlayer(context, resId, id, volume);
        if (mediaplayer != null) {
            mediaplayer.setOnCompletionListener(new LoopCompletionListener(this));
            mediaplayer.start();
        }
    }

    LoadPlaybackRunnable(SoundPlayerThread soundplayerthread, Context context, int resId, int id, float volume, SoundPlayerThread.LoadCallback loadcallback) {
        soundPlayerThread = soundplayerthread;
        this.context = context;
        this.resId = resId;
        this.id = id;
        this.volume = volume;
    }
}
