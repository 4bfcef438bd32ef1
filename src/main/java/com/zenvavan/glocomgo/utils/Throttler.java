package com.zenvavan.glocomgo.utils;

import android.os.SystemClock;

/**
 * Runs an action at most once per interval: a call within the interval after the last run is
 * dropped.
 */
public class Throttler {
    private final long interval;
    long lastRun = -1;

    public Throttler(long interval) {
        this.interval = interval;
    }

    public void throttle(Runnable action) {
        long now = SystemClock.elapsedRealtime();
        if (lastRun < 0 || now - lastRun >= interval) {
            lastRun = now;
            action.run();
        }
    }
}
