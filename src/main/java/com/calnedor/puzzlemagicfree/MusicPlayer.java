/*
 * Keeps one looping background track in a static MediaPlayer shared across the app. pause and
 * resume create it lazily, release fades it out, and every entry point is synchronized on the
 * class.
 */
package com.calnedor.puzzlemagicfree;

import android.content.Context;
import android.media.MediaPlayer;

public class MusicPlayer {

    private static MediaPlayer player = null;

    private static int volumePercent;

    private static int retryCount = 0;

    private static synchronized void prepare(Context context) {
        if (player == null) {
            volumePercent = 60;
            // 60 percent becomes 0.6 for both channels.
            final float volume = volumePercent / 100f;
            player = MediaPlayer.create(context, R.raw.retrovideogamephilippe);

            if (player == null) {
                // Retry a limited number of times when the player could not be created
                if (retryCount < 10) {
                    retryCount += 2;
                    // Each failure adds 2, so up to five more attempts run before giving up; the
                    // counter resets only on success, so after a full failure each later call
                    // tries once.
                    prepare(context);
                }
                return;
            }
            retryCount = 0;
            player.setLooping(true);
            player.setVolume(volume, volume);
        }
    }

    static synchronized void pause(Context context) {
        prepare(context);
        try {
            // prepare can still leave player null, so both null and playing state are checked; an
            // IllegalStateException from the player is printed and ignored.
            if (player != null && player.isPlaying()) {
                player.pause();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    static synchronized void resume(Context context) {
        prepare(context);
        try {
            if (player != null && !player.isPlaying()) {
                player.start();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    static synchronized void release() {
        if (player != null) {
            try {
            GameUtils.fadeOutAndRelease(1000, player, volumePercent);
            // Clearing the field lets the next pause or resume create a new player.
            player = null;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }
}
