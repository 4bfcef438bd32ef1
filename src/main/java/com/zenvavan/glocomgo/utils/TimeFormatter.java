package com.zenvavan.glocomgo.utils;

/**
 * Time helpers of the screens.
 */
public final class TimeFormatter {

    private static final long REMINDER_INTERVAL_MILLIS = 24 * 60 * 60 * 1000L;

    private TimeFormatter() {
    }

    /**
     * Whether a reminder postponed at the given time (0 for never) is due again: a day later.
     */
    public static boolean isDue(long postponedAt) {
        return System.currentTimeMillis() - postponedAt >= REMINDER_INTERVAL_MILLIS;
    }
}
