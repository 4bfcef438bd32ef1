/*
 * Turns second or millisecond counts into display strings using only integer division and
 * remainder; each static method works independently of the others.
 */
package com.zenvavan.glocomgo.utils;

import java.util.Locale;

public class TimeFormatUtils {

    public static String formatMinutesSeconds(long totalSecs) {
        // 125 seconds gives 2 and 5, formatted as "2 min 5 sec". A negative count yields negative
        // parts, since Java division truncates toward zero.
        long minutes = (totalSecs / 60);
        long seconds = totalSecs % 60;
        Logger.debug("FormattingUtils", " m=" + minutes + " s=" + seconds);

        return String.format(Locale.getDefault(), "%01d min %01d sec",
                minutes, seconds);
    }

    public static String formatDuration(long secs) {
        // 90061 seconds gives days 1, hours 25 % 24 = 1, minutes 61 / 60 = 1 and seconds 1, so "1d
        // 1h 1m 1s". Zero parts are skipped, so 3600 gives "1h " with its trailing space.
        long days = secs / 86400;
        long hours = (secs / 3600) % 24;
        long minutes = (secs % 3600) / 60;
        long seconds = (secs % 3600) % 60;

        Logger.debug("FormattingUtils", "h=" + hours + " m=" + minutes + " s=" + seconds);
        String hms = "";
        if (days > 0) {
            hms = days + "d ";
        }
        if (hours > 0) {
            hms += hours + "h ";
        }
        if (minutes > 0) {
            hms += minutes + "m ";
        }
        if (seconds > 0) {
            hms += seconds + "s";
        }
        if (hms.isEmpty()) {
            // Reached for 0 or negative input, since every part then fails its > 0 check.
            hms = "0m 0s";
        }
        return hms;
    }

    public static String formatTimeHms(long millis) {
        StringBuffer buf = new StringBuffer();
        // Hours are not wrapped at 24: 3723000 ms gives "01:02:03", and 90000000 ms gives
        // "25:00:00".
        int hours = (int) (millis / (1000 * 60 * 60));
        int minutes = (int) ((millis % (1000 * 60 * 60)) / (1000 * 60));
        int seconds = (int) (((millis % (1000 * 60 * 60)) % (1000 * 60)) / 1000);
        buf.append(String.format("%02d", hours)).append(":")
                .append(String.format("%02d", minutes)).append(":")
                .append(String.format("%02d", seconds));
        return buf.toString();
    }

    public static String formatTimeMinutes(long millis) {
        StringBuffer buf = new StringBuffer();
        int hours = (int) (millis / (1000 * 60 * 60));
        int minutes = (int) ((millis % (1000 * 60 * 60)) / (1000 * 60));
        int seconds = (int) (((millis % (1000 * 60 * 60)) % (1000 * 60)) / 1000);
        // Hours fold into the minute field, so 3723000 ms gives "62:03".
        buf.append(String.format("%02d", minutes + hours * 60)).append(":")
                .append(String.format("%02d", seconds));
        return buf.toString();
    }
}
