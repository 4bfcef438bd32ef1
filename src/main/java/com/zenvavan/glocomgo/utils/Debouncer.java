package com.zenvavan.glocomgo.utils;

/**
 * Runs the first action of a burst at once and drops the rest until the delay has passed since
 * it ran; reset starts a fresh burst.
 */
public class Debouncer extends Throttler {

    public Debouncer(long delay) {
        super(delay);
    }

    public void debounce(Runnable action) {
        throttle(action);
    }

    public void reset() {
        lastRun = -1;
    }
}
