/*
 * Runs MediaPlayer playback on its own Looper thread and hands out integer ids for the sounds.
 * Public calls only reserve an id and post a runnable to handler; createPlayer builds the player
 * on this thread and keeps it in players under that id, where pause, resume, fade and remove look
 * it up. Every access to players is synchronized on the instance. start must come first, because
 * it waits until run has built the handler. shutdown sets released, frees the players and quits
 * the looper, after which the calls return -1 or do nothing.
 */
package com.calnedor.puzzlemagicfree;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.engine.SoundClip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class SoundPlayerThread extends Thread {
    public static interface LoadCallback {
    }

    /**
     * incrementAndGet starting from 0 makes the first id 1, so -1 is free to signal the released
     * case.
     */
    private AtomicInteger nextId;

    private Map<Integer,MediaPlayer> players;

    /**
     * Set only by shutdown and never cleared.
     */
    boolean released;

    private List<SoundClip> releasables;

    volatile Handler handler;

    public SoundPlayerThread() {
        releasables = new ArrayList<SoundClip>();
        released = false;
        players = new HashMap<Integer,MediaPlayer>();
        nextId = new AtomicInteger(0);
    }

    /**
     * Called on the sound thread from the posted runnables. Returning null after shutdown is what
     * turns queued loads and loops into no-ops. The volume is applied to both channels.
     */
    final synchronized MediaPlayer createPlayer(Context context, int resId, int id, float volume) {
        if (released) {
            return null;
        } else {
            MediaPlayer mediaPlayer = MediaPlayer.create(context, resId);
            mediaPlayer.setVolume(volume, volume);
            players.put(id, mediaPlayer);
            return mediaPlayer;
        }
    }

    /**
     * Looper.myLooper() returns the calling thread's looper, so this must run on the sound thread;
     * shutdown posts it there for that reason.
     */
    private synchronized void quitLooper() {
        Looper.myLooper().quit();
    }

    /**
     * If reset or release throws, the error is logged and release is tried once more on its own.
     */
    private synchronized void releasePlayer(MediaPlayer mediaPlayer) {
        if (mediaPlayer == null) {
            return;
        }
        try {
            mediaPlayer.reset();
            mediaPlayer.release();
        } catch (Exception exception) {
            Log.e("dd", "removeDelayedMediaPlayer: fan! ", exception);
            try {
                mediaPlayer.release();
            } catch (Exception exception1) {
                Log.e("dd", "removeDelayedMediaPlayer: fan2! ", exception1);
            }
        }
    }

    /**
     * An unknown id removes nothing, and releasePlayer ignores the null. After shutdown this does
     * nothing, because releaseAll has already freed the players.
     */
    final synchronized void removePlayer(int id) {
        if (released) {
            return;
        } else {
            Log.d("dd", (new StringBuilder()).append("removeDelayedMediaPlayer: about remove load id ").append(id).toString());
            releasePlayer(players.remove(Integer.valueOf(id)));
            return;
        }
    }

    /**
     * Plays the sound once without looping, through loadWithCallbackVolume at volume 1.
     */
    public synchronized int load(Context context, int resId) {
        return loadWithCallback(context, resId, null);
    }

    public synchronized int loadDelayed(Context context, int resId, int delayMs, LoadCallback loadcallback, float volume) {
        if (released) {
            return -1;
        } else {
            // The id is returned before the player exists. The player is created only when the
            // delayed runnable runs, delayMs later.
            int id = nextId.incrementAndGet();
            // handler is set in run(), which start waits for, so the thread must be started before
            // any load or play call.
            handler.postDelayed(new LoadPlaybackRunnable(this, context, resId, id, volume, loadcallback), delayMs);
            return id;
        }
    }

    public synchronized int loadDelayedWithCallback(Context context, int resId, int delayMs, LoadCallback loadcallback) {
        return loadDelayed(context, resId, delayMs, loadcallback, 1.0F);
    }

    public synchronized int loadWithCallback(Context context, int resId, LoadCallback loadcallback) {
        return loadWithCallbackVolume(context, resId, loadcallback, 1F);
    }

    /**
     * The id comes back at once while the player is made later on the sound thread, so pause or
     * resume with this id before then finds nothing.
     */
    public synchronized int loadWithCallbackVolume(final Context context, final int resId, LoadCallback loadcallback, final float volume) {
        if (released)
            return -1;

        final int id = nextId.incrementAndGet();

        handler.post(new LoadPlaybackLoggingRunnable(this, context, resId, id, volume, loadcallback));
        return id;
    }

    public synchronized int loadWithVolume(Context context, int resId, float volume) {
        return loadWithCallbackVolume(context, resId, null, volume);
    }

    /**
     * Posts a looping player that runs until removePlayer, fadeAndRemove or shutdown frees it. No
     * completion listener is set, since a looping MediaPlayer does not complete.
     */
    public synchronized int loopWithVolume(final Context context, final int resId, final float volume) {
        if (released) {
            return -1;
        }
        final int id = nextId.incrementAndGet();
        handler.post(new Runnable() {

            public void run() {
                MediaPlayer mediaPlayer = createPlayer(context, resId, id, volume);
                if (mediaPlayer != null) {
                    mediaPlayer.setLooping(true);
                    mediaPlayer.start();
                }
            }
        });
        return id;
    }

    /**
     * Any exception from the player is swallowed, so pausing a player in a state that cannot pause
     * fails silently.
     */
    public synchronized void pause(Integer id) {
        if (released)
            return;
        MediaPlayer mediaPlayer = players.get(id);
        if (mediaPlayer != null) {
            try {
                mediaPlayer.pause();
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Unlike load, play loops the sound at full volume.
     */
    public synchronized int play(Context context, int resId) {
        return loopWithVolume(context, resId, 1.0F);
    }

    /**
     * Frees every clip in releasables and every player, then empties both collections, so ids
     * returned earlier become unknown to later calls.
     */
    public synchronized void releaseAll() {
        Iterator iterator = releasables.iterator();
        do {
            if (!iterator.hasNext())
                break;
            SoundClip soundClip = (SoundClip) iterator.next();
            soundClip.release();
        } while (true);
        releasables.clear();
        Iterator playerIterator = players.values().iterator();
        do {
            if (!playerIterator.hasNext())
                break;
            MediaPlayer mediaPlayer = (MediaPlayer) playerIterator.next();
            releasePlayer(mediaPlayer);
        } while (true);
        players.clear();
    }

    /**
     * Returns once run() has built the handler, so load, loop, play and shutdown calls made right
     * after it have a handler to post to.
     */
    @Override
    public synchronized void start() {
        super.start();
        while (handler == null) {
            try {
                wait();
            } catch (InterruptedException e) {
                // If interrupted while waiting, start returns with handler possibly still null.
                return;
            }
        }
    }

    public void run() {
        // The Looper is prepared on this thread, and the handler is built under the lock so that
        // notifyAll wakes the waiting start() only once handler is set. Looper.loop blocks until
        // quitLooper runs.
        super.run();
        Looper.prepare();
        synchronized (this) {
            handler = new Handler();
            notifyAll();
        }
        Looper.loop();
        Log.d("dd", "run: quit the delayed looper");
    }

    public synchronized void shutdown() {
        // A thread that was never started, or is already shut down, is left as it is.
        if (!isAlive() || released)
            return;
        released = true;
        releaseAll();
        // Quitting is posted, so runnables already queued ahead of it still run and find released
        // set.
        handler.post(new Runnable() {

            public void run() {
                quitLooper();
            }
        });
    }

    /**
     * There is no released check here; after shutdown the posted removePlayer returns early.
     */
    public synchronized void removeLater(int id) {
        handler.post(new Runnable() {

            public void run() {
                removePlayer(id);
            }
        });
    }

    public synchronized void fadeAndRemove(Integer id, int fadeMs) {
        if (released) {
            return;
        }
        MediaPlayer mediaPlayer = players.get(id);
        if (mediaPlayer != null) {
            // Fades over fadeMs, then removal is scheduled at fadeMs + 50 so the fade finishes first.
            // For example, fadeMs 1000 removes at 1050.
            GameUtils.fadeOutAndPause(fadeMs, mediaPlayer, 100);
        }
        // Removal is scheduled even when no player was found, so a player that a still-pending
        // load creates under this id is removed at that time too.
        handler.postDelayed(new Runnable() {

            public void run() {
                Log.d("dd", (new StringBuilder()).append("run: on ui trhead? ").append(Looper.myLooper() == Looper.getMainLooper()).toString());
                removePlayer(Integer.valueOf(id));
            }

        }, fadeMs + 50);
    }

    public synchronized void resume(Integer id) {
        if (released)
            return;
        MediaPlayer mediaPlayer = players.get(id);
        if (mediaPlayer != null) {
            try {
                mediaPlayer.start();
            } catch (Exception exception) {
            }
        }
    }

}
