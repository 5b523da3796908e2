package com.calnedor.puzzlemagicfree;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class MoveAnimationListener extends AnimatorListenerAdapter {
    final BoardListener boardListener;

    final Piece piece;

    final GameImageViewInterpolated view;

    public void onAnimationEnd(Animator animator) {
        super.onAnimationEnd(animator);
        // Deferred through the handler like the other end listeners. The runnable checks getActivity() again
        // when it actually runs.
        boardListener.gameActivity.handler.post(new MoveAnimationRunnable(this));
    }

    MoveAnimationListener(BoardListener boardListener, Piece piece, GameImageViewInterpolated view) {
        this.boardListener = boardListener;
        this.piece = piece;
        this.view = view;
    }
}
