package com.calnedor.puzzlemagicfree;

class AlphaAnimationRunnable implements Runnable {
    final AlphaAnimationListener listener;

    public void run() {
        // Skipped entirely once B() returns null, so onAlphaAnimationEnd does not follow every
        // alpha animation.
        if (listener.boardListener.gameActivity.B() != null) {
            AlphaAnimationListener alphaanimationlistener = listener;
            alphaanimationlistener.boardListener.onAlphaAnimationEnd(alphaanimationlistener.view, alphaanimationlistener.index);
        }
    }

    AlphaAnimationRunnable(AlphaAnimationListener alphaanimationlistener) {
        listener = alphaanimationlistener;
    }
}
