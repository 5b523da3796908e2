/*
 * First link of the translate chain: when its operation is done and getActivity() is non-null, it
 * posts a TranslateAnimationRunnable carrying this view and piece to the game activity's handler.
 */
package com.calnedor.puzzlemagicfree;

import app.engine.Callback;

class TranslateReadyCallback implements Callback {
    final BoardListener boardListener;

    final GameImageViewInterpolated view;

    final Piece piece;

    public void onDone() {
        if (boardListener.gameActivity.getActivity() != null) {
            boardListener.gameActivity.handler.post(new TranslateAnimationRunnable(this));
        }
    }

    TranslateReadyCallback(BoardListener boardListener, GameImageViewInterpolated view, Piece piece) {
        this.boardListener = boardListener;
        this.view = view;
        this.piece = piece;
    }
}
