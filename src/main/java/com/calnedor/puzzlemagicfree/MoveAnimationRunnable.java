/*
 * Runs after a move animation: while getActivity() is non-null, it attaches the view to its piece
 * and then calls the activity's onBusStopReached.
 */
package com.calnedor.puzzlemagicfree;

class MoveAnimationRunnable implements Runnable {
    final MoveAnimationListener listener;

    public void run() {
        if (listener.boardListener.gameActivity.getActivity() != null) {
            listener.piece.attachView(listener.view);
            listener.boardListener.gameActivity.onBusStopReached();
        }
    }

    MoveAnimationRunnable(MoveAnimationListener listener) {
        this.listener = listener;
    }
}
