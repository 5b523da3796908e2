/*
 * When a piece animation ends, posts a PostAnimationRunnable to the game activity's handler. That
 * runnable passes view and piece to onPieceAnimationEnd only if getActivity() is still non-null
 * when it runs.
 */
package com.calnedor.puzzlemagicfree;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class PostAnimationListener extends AnimatorListenerAdapter {
    final BoardListener boardListener;

    final GameImageViewInterpolated view;

    final Piece piece;

    public void onAnimationEnd(Animator animator) {
        super.onAnimationEnd(animator);
        boardListener.gameActivity.handler.post(new PostAnimationRunnable(this));
    }

    PostAnimationListener(BoardListener boardListener, GameImageViewInterpolated view, Piece piece) {
        this.boardListener = boardListener;
        this.view = view;
        this.piece = piece;
    }
}
