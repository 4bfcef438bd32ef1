package com.zenvavan.glocomgo.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

/**
 * Runtime permission checks, and flags remembered about permission requests (such as a
 * "don't ask again" answer) in the default preferences.
 */
public final class PermissionUtils {

    private PermissionUtils() {
    }

    /** hasPermission, isGranted and isPermissionGranted are one check. */
    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isGranted(Context context, String permission) {
        return hasPermission(context, permission);
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        return hasPermission(context, permission);
    }

    /** putFlag and setFlag are one store. */
    public static void setFlag(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void putFlag(Context context, String key, boolean value) {
        setFlag(context, key, value);
    }

    public static boolean getFlag(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }
}
