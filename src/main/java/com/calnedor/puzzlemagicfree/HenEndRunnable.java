package com.calnedor.puzzlemagicfree;

class HenEndRunnable implements Runnable {
    final HenListener listener;

    HenEndRunnable(HenListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {

        // Runs on uiHandler and does nothing once B() returns null.
        if (listener.fragment.B() != null) {
            listener.fragment.scheduleHenExit();
        }
    }
}
