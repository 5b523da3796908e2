/*
 * Last hop of the translate chain: on the activity handler, if getActivity() is still non-null, it
 * reports the callback's view and piece to onPieceTranslated, and otherwise does nothing.
 */
package com.calnedor.puzzlemagicfree;

class ChainedRunnable implements Runnable {
    final ChainedAnimatorListener listener;

    public void run() {
        if (listener.runnable.callback.boardListener.gameActivity.getActivity() != null) {
            TranslateReadyCallback callback = listener.runnable.callback;
            callback.boardListener.onPieceTranslated(callback.view, callback.piece);
        }
    }

    ChainedRunnable(ChainedAnimatorListener listener) {
        this.listener = listener;
    }
}
