package com.calnedor.puzzlemagicfree;

class OnEndAnimationRunnable implements Runnable {
    final PiruettListener listener;

    OnEndAnimationRunnable(PiruettListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {

        // Runs on uiHandler and does nothing once B() returns null.
        if (listener.fragment.B() != null) {
            listener.fragment.schedulePiruettExit();
        }
    }
}
