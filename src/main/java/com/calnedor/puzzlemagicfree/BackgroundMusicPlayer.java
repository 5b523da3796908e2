/*
 * Keeps one looping MediaPlayer for background music, built from a raw resource by reload at
 * construction. play marks the music as wanted and starts it through resume. The playing and
 * paused flags use compare-and-set, so repeated pause or resume calls after the first do nothing.
 * resume only starts the player after play has been called. loadTrack swaps in a new player and
 * marks it paused, so the next resume starts it.
 */
package com.calnedor.puzzlemagicfree;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

class BackgroundMusicPlayer {

  private MediaPlayer player;
  private int resId;
  private int altResId;
  private final float baseVolume;
  private final float baseVolumeAlt;
  private float currentVolume;
  private float currentVolumeAlt;
  private AtomicBoolean playing;
  private AtomicBoolean paused;
  private final Context context;
  private boolean usesCurrentVolume;

  public BackgroundMusicPlayer(Context context, int resId, int altResId) {
    this(context, resId, altResId, 1f, 1f);
  }

  public BackgroundMusicPlayer(Context context, int resId, int altResId, float baseVolume,
      float baseVolumeAlt) {
    super();
    this.context = context;
    this.baseVolume = baseVolume;
    currentVolume = baseVolume;
    this.baseVolumeAlt = baseVolumeAlt;
    this.currentVolumeAlt = baseVolumeAlt;
    this.playing = new AtomicBoolean(false);
    // Starts true so that the first resume after play can flip it to false and call start on the
    // player.
    this.paused = new AtomicBoolean(true);
    this.resId = resId;
    this.altResId = altResId;
    this.usesCurrentVolume = true;
    reload();
  }

  public synchronized void play() {
    usesCurrentVolume = true;
    playing.set(true);
    resume();
  }

  public synchronized void pause() {
    if (paused.compareAndSet(false, true)) {
      if (playing.get() && player != null) {
        player.pause();
      }
    }
  }

  public synchronized boolean resume() {
    if (playing.get()) {
      // The compare-and-set only succeeds when the player was paused, so a second resume returns
      // false without calling start again.
      if (paused.compareAndSet(true, false)) {
        if (player != null) {
          player.start();
          return true;
        }
      }
    }
    return false;
  }

  public void release() {
    try {
      if (player != null) {
        player.reset();
        player.release();
      }
    } catch (Exception e) {
      Log.d("apa", "release: bgmusic didn't went well");
    }

  }

  public synchronized void reload() {
    loadTrack(resId, baseVolume);
  }

  public void loadTrack(int resId, float volume) {
    try {
      if (player != null) {
        player.reset();
        player.release();
      }

    } catch (Exception ex) {

    } finally {
      // A freshly created player is not started, so paused is set true here; that lets resume's
      // compare-and-set start it later.
      paused.set(true);
      player = MediaPlayer.create(context, resId);
      player.setLooping(true);
      player.setVolume(volume, volume);
      if (usesCurrentVolume) {
        this.currentVolume = volume;
      }
    }

  }

  public synchronized void setVolume(float volume) {
    // usesCurrentVolume chooses which remembered level records the new volume; the player gets the
    // volume in both cases.
    if (usesCurrentVolume) {
      currentVolume = volume;
    } else {
      currentVolumeAlt = volume;
    }
    player.setVolume(volume, volume);
  }

}
