package com.calnedor.puzzlemagicfree;

class ChainedRunnable implements Runnable {
    final ChainedAnimatorListener listener;

    public void run() {
        if (listener.runnable.callback.boardListener.gameActivity.getActivity() != null) {
            TranslateReadyCallback translatereadycallback = listener.runnable.callback;
            // Last step of the translate chain. It reports the view and piece captured by
            // TranslateReadyCallback.
            translatereadycallback.boardListener.onPieceTranslated(translatereadycallback.view, translatereadycallback.piece);
        }
    }

    ChainedRunnable(ChainedAnimatorListener chainedanimatorlistener) {
        listener = chainedanimatorlistener;
    }
}
