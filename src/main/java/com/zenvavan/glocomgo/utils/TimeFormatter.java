package com.zenvavan.glocomgo.utils;

import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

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

    /**
     * A list's time of an entry in epoch milliseconds: the time of day today, else the date.
     */
    public static String format(long millis) {
        return DateUtils.isToday(millis) ? formatTime(millis) : format(millis, "dd MMM");
    }

    public static String format(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    public static String formatTime(long millis) {
        return format(millis, "HH:mm");
    }
}
