/*
 * Resets piruettSprite after its landing. It hides the fade overlay, makes the default model
 * visible, sets the skate state to PIRUETT_MAN_UP_FROM_VAK, clears the touch padding and loads the
 * landing sound.
 */
package com.calnedor.puzzlemagicfree;

import android.graphics.Rect;

class OnLandingRunnable implements Runnable {
    final PiruettListener listener;

    OnLandingRunnable(PiruettListener listener) {

        this.listener = listener;
    }

    @Override
    public void run() {

        // Does nothing once getActivity() returns null.
        if (listener.fragment.getActivity() != null) {

            // Clearing handled lets PiruettListener hide the sprite again at its next group 11
            // start at frame 2.
            listener.handled = false;

            listener.fragment.piruettSprite.fadeView.setAlpha(0f);
            listener.fragment.piruettSprite.setModel(listener.fragment.piruettSprite.defaultModel);
            listener.fragment.piruettSprite.getCurrentModel().setVisible(true);
            listener.fragment.skateStateMachine.setState(PuzzleFragment3.SkateState.PIRUETT_MAN_UP_FROM_VAK);
            Rect touchPadding = (Rect) listener.fragment.piruettSprite.getTag(R.integer.TOUCH_PADDING);
            // The tagged Rect is changed in place, so the padding the view stores becomes zero
            // without setting the tag again.
            touchPadding.set(0, 0, 0, 0);
            listener.fragment.soundPlayer.load(listener.fragment.getContext(), R.raw.skate_ice_landing);
        }
    }
}
