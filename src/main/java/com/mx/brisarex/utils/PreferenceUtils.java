package com.mx.brisarex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's one preference store: the default SharedPreferences of the
 * application, the same file the settings screens and {@link PreferenceManager} use. Every helper
 * here addresses that file, so a value written through one call is read back by any other.
 */
public class PreferenceUtils {

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        putBoolean(getPreferences(context), key, value);
    }

    /**
     * Writes into the given store; used by callers that already hold one.
     */
    public static void putBoolean(SharedPreferences prefs, String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * A null value removes the key.
     */
    public static void putString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static void putInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static void putLong(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).apply();
    }

    /**
     * The stored long, or 0 when the key is absent.
     */
    public static long getLong(Context context, String key) {
        return getPreferences(context).getLong(key, 0L);
    }
}
