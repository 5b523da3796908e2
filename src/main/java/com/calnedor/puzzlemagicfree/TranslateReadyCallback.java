package com.calnedor.puzzlemagicfree;

class TranslateReadyCallback implements Callback {
    final BoardListener boardListener;

    final GameImageViewInterpolated view;

    final Piece piece;

    public void onReady() {
        // Checked here and again in the runnable, because the state can change between posting and
        // running.
        if (boardListener.gameActivity.B() != null) {
            boardListener.gameActivity.handler.post(new TranslateAnimationRunnable(this));
        }
    }

    TranslateReadyCallback(BoardListener boardlistener, GameImageViewInterpolated gameimageviewinterpolated, Piece piece1) {
        boardListener = boardlistener;
        view = gameimageviewinterpolated;
        piece = piece1;
    }
}
