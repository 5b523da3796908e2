/*
 * Reports whether 4000 ms have passed since start. A start time of 0 means not started, so reset
 * disables the timeout until the next start.
 */
package app.engine;

import android.util.Log;

public class IdleTimer {

    private long startTimeMs = 0;

    public boolean isIdleTimeoutReached() {
        long idleTimeoutMs = 4000;
        return startTimeMs > 0 && (System.currentTimeMillis() - startTimeMs) >= idleTimeoutMs;
    }

    public void reset() {
        startTimeMs = 0;
        Log.d("state", "resetKillAppTimer");
    }

    public void start() {
        Log.d("state","killAppAfterCertainIdleTime");
        startTimeMs = System.currentTimeMillis();
    }
}
