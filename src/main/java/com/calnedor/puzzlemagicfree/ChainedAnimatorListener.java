/*
 * Ends the translate step started by TranslateAnimationRunnable: when the animation ends it posts
 * a ChainedRunnable to the game activity's handler, which carries that runnable's callback data
 * forward.
 */
package com.calnedor.puzzlemagicfree;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class ChainedAnimatorListener extends AnimatorListenerAdapter {
    final TranslateAnimationRunnable runnable;

    public void onAnimationEnd(Animator animator) {
        super.onAnimationEnd(animator);
        runnable.callback.boardListener.gameActivity.handler.post(new ChainedRunnable(this));
    }

    ChainedAnimatorListener(TranslateAnimationRunnable runnable) {
        this.runnable = runnable;
    }
}
