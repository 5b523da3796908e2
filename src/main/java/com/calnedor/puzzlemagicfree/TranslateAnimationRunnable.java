/*
 * Animates a piece's view over 600 ms to a translation left of its current x and down toward the
 * short-side bottom. When the animation ends, ChainedAnimatorListener and ChainedRunnable report
 * the piece to onPieceTranslated.
 */
package com.calnedor.puzzlemagicfree;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;

class TranslateAnimationRunnable implements Runnable {
    final TranslateReadyCallback callback;

    public void run() {
        if (callback.boardListener.gameActivity.getActivity() != null) {
            // For example, with x 200, scaleByLongSideInt(30) giving 30 and width 100,
            // translationX is 200 - 30 - 50 = 120; shortSide 720 and height 80 give translationY
            // 640.
            float targetX = (callback.view.getX() - GameUtils.scaleByLongSideInt(30)) - callback.view.getWidth() / 2.0F;
            float targetY = GameUtils.shortSide - callback.view.getHeight();
            ObjectAnimator objectanimator = ObjectAnimator.ofPropertyValuesHolder(callback.view, new PropertyValuesHolder[] {
                PropertyValuesHolder.ofFloat("translationX", new float[] {
                    targetX
                }), PropertyValuesHolder.ofFloat("translationY", new float[] {
                    targetY
                })
            });
            objectanimator.setDuration(600L);
            objectanimator.addListener(new ChainedAnimatorListener(this));
            objectanimator.start();
        }
    }

    TranslateAnimationRunnable(TranslateReadyCallback callback) {
        this.callback = callback;
    }
}
