/*
 * Resets the hen sprite after its landing. It hides the fade overlay, makes the default model
 * visible, sets the skate state to HEN_UP_FROM_VAK, clears the touch padding and loads the landing
 * sound.
 */
package com.calnedor.puzzlemagicfree;

import android.graphics.Rect;

class HenLandingRunnable implements Runnable {
    final HenListener listener;

    HenLandingRunnable(HenListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {

        // Does nothing once getActivity() returns null.
        if (listener.fragment.getActivity() != null) {
            // Clearing handled lets HenListener act on the next group 11 start again.
            listener.handled = false;

            listener.fragment.henSprite.fadeView.setAlpha(0f);
            listener.fragment.henSprite.setModel(listener.fragment.henSprite.defaultModel);
            listener.fragment.henSprite.getCurrentModel().setVisible(true);
            listener.fragment.skateStateMachine.setState(PuzzleFragment3.SkateState.HEN_UP_FROM_VAK);
            Rect touchPadding = (Rect) listener.fragment.henSprite.getTag(R.integer.TOUCH_PADDING);
            // Changing the tagged Rect in place sets the padding the view holds to zero without
            // setting the tag again.
            touchPadding.set(0, 0, 0, 0);
            listener.fragment.soundPlayer.load(listener.fragment.getContext(), R.raw.skate_ice_landing);
        }
    }
}
