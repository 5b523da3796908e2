/*
 * Counts tick calls while running. Once the count times 33 reaches interval, it stops itself and
 * calls onTick once; for example, interval 100 fires on the 4th tick (132). The count survives
 * stop and start, and only reset clears it.
 */
package com.calnedor.puzzlemagicfree;

import java.util.concurrent.atomic.AtomicInteger;

abstract class Ticker {
    private AtomicInteger count;

    private int interval;

    private boolean running;

    public Ticker() {
        running = false;
        count = new AtomicInteger(0);
    }

    public abstract void onTick();

    public void reset() {
        stop();
        count.set(0);
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public void tick() {
        if (running && count.incrementAndGet() * 33 >= interval) {
            stop();
            onTick();
        }
    }
}
