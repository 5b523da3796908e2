/*
 * When the animation it listens to ends, this posts an AlphaAnimationRunnable to the game
 * activity's handler. That runnable later passes view and index to the board listener's
 * onAlphaAnimationEnd, unless the activity is gone.
 */
package com.calnedor.puzzlemagicfree;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class AlphaAnimationListener extends AnimatorListenerAdapter {
    final BoardListener boardListener;

    final int index;

    final GameImageViewInterpolated view;

    public void onAnimationEnd(Animator animator) {
        super.onAnimationEnd(animator);
        boardListener.gameActivity.handler.post(new AlphaAnimationRunnable(this));
    }

    AlphaAnimationListener(BoardListener boardListener, GameImageViewInterpolated view, int index) {
        this.boardListener = boardListener;
        this.view = view;
        this.index = index;
    }
}
