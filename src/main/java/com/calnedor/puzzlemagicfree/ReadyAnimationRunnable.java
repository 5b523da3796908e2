/*
 * Moves a view whose ready animation has finished out of the game activity's drag layer and into
 * the bus view's container, animated, handing the stored callback to moveViewAnimated. Nothing
 * happens once getActivity() returns null.
 */
package com.calnedor.puzzlemagicfree;

class ReadyAnimationRunnable implements Runnable {
    final ReadyAnimationListener listener;

    public void run() {
        if (listener.boardListener.gameActivity.getActivity() != null) {
            int kind = listener.kind;
            // kinds 0 and 1 insert at the front, all others append at the end
            int index = kind != 0 && kind != 1 ? listener.boardListener.gameActivity.busView.container.getChildCount() : 0;
            listener.boardListener.gameActivity.moveViewAnimated(listener.boardListener.gameActivity.dragLayer, listener.boardListener.gameActivity.busView.container, listener.view, index, listener.callback, 0.0F, 0.0F);
        }
    }

    ReadyAnimationRunnable(ReadyAnimationListener listener) {
        this.listener = listener;
    }
}
