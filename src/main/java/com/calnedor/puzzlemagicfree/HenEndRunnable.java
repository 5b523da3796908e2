package com.calnedor.puzzlemagicfree;

class HenEndRunnable implements Runnable {
    final HenListener listener;

    HenEndRunnable(HenListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {

        // Runs on uiHandler and does nothing once getActivity() returns null.
        if (listener.fragment.getActivity() != null) {
            listener.fragment.scheduleHenExit();
        }
    }
}
