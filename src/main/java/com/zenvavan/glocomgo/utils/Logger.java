/*
 * Each level has one method that calls android.util.Log, and the short or prefixed names forward
 * to it. A change to how a level is written therefore goes in that one method.
 */
package com.zenvavan.glocomgo.utils;

import android.util.Log;

/**
 * The app's log: every level under the names its callers use, written to Android's log.
 */
public final class Logger {

    private Logger() {
    }

    public static void verbose(String tag, String message) {
        // String.valueOf logs a null message as the text "null".
        Log.v(tag, String.valueOf(message));
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    /**
     * d, logDebug and log are aliases of debug and all reach Log.d.
     */
    public static void d(String tag, String message) {
        debug(tag, message);
    }

    public static void logDebug(String tag, String message) {
        debug(tag, message);
    }

    public static void log(String tag, String message) {
        debug(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    /**
     * i and logInfo are aliases of info.
     */
    public static void i(String tag, String message) {
        info(tag, message);
    }

    public static void logInfo(String tag, String message) {
        info(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    /**
     * w and logWarning are aliases of warn.
     */
    public static void w(String tag, String message) {
        warn(tag, message);
    }

    public static void logWarning(String tag, String message) {
        warn(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    /**
     * e and logError are aliases of error.
     */
    public static void e(String tag, String message) {
        error(tag, message);
    }

    public static void logError(String tag, String message) {
        error(tag, message);
    }
}
