/*
 * When the animation ends, posts a ReadyAnimationRunnable to the game activity's handler. That
 * runnable moves the view from the drag layer into the bus view's container with moveViewAnimated,
 * choosing the position by kind and passing callback on for that move.
 */
package com.calnedor.puzzlemagicfree;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import app.engine.Callback;

class ReadyAnimationListener extends AnimatorListenerAdapter {
    final BoardListener boardListener;

    final Callback callback;

    final int kind;

    final GameImageViewInterpolated view;

    public void onAnimationEnd(Animator animator) {
        super.onAnimationEnd(animator);
        boardListener.gameActivity.handler.post(new ReadyAnimationRunnable(this));
    }

    ReadyAnimationListener(BoardListener boardListener, int kind, GameImageViewInterpolated view, Callback callback) {
        this.boardListener = boardListener;
        this.kind = kind;
        this.view = view;
        this.callback = callback;
    }
}
