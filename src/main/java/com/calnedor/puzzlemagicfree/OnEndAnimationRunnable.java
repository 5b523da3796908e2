package com.calnedor.puzzlemagicfree;

class OnEndAnimationRunnable implements Runnable {
    final PiruettListener listener;

    OnEndAnimationRunnable(PiruettListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {

        // Runs on uiHandler and does nothing once getActivity() returns null.
        if (listener.fragment.getActivity() != null) {
            listener.fragment.schedulePiruettExit();
        }
    }
}
