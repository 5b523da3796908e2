package com.calnedor.puzzlemagicfree;

/**
 * Runs on the activity handler after a piece animation ends. It does nothing once getActivity() returns
 * null.
 */
class PostAnimationRunnable implements Runnable {
    final PostAnimationListener listener;

    public void run() {
        if (listener.boardListener.gameActivity.getActivity() != null) {
            listener.boardListener.onPieceAnimationEnd(listener.view, listener.piece);
        }
    }

    PostAnimationRunnable(PostAnimationListener listener) {
        this.listener = listener;
    }
}
