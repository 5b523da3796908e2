package com.calnedor.puzzlemagicfree;

class AlphaAnimationRunnable implements Runnable {
    final AlphaAnimationListener listener;

    public void run() {
        // Skipped entirely once getActivity() returns null, so onAlphaAnimationEnd does not follow every
        // alpha animation.
        if (listener.boardListener.gameActivity.getActivity() != null) {
            listener.boardListener.onAlphaAnimationEnd(listener.view, listener.index);
        }
    }

    AlphaAnimationRunnable(AlphaAnimationListener listener) {
        this.listener = listener;
    }
}
