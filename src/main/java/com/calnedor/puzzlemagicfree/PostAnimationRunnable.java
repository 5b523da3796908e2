package com.calnedor.puzzlemagicfree;

/**
 * Runs on the activity handler after a piece animation ends. It does nothing once getActivity() returns
 * null.
 */
class PostAnimationRunnable implements Runnable {
    final PostAnimationListener listener;

    public void run() {
        if (listener.boardListener.gameActivity.getActivity() != null) {
            PostAnimationListener postAnimationListener = listener;
            postAnimationListener.boardListener.onPieceAnimationEnd(postAnimationListener.view, postAnimationListener.piece);
        }
    }

    PostAnimationRunnable(PostAnimationListener postanimationlistener) {
        listener = postanimationlistener;
    }
}
