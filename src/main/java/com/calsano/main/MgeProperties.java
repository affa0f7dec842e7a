package com.calsano.main;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The launcher's own settings file: per game the downloaded version ("id_version"), the version to
 * delete next time ("id_oldversion") and the name ("id" + language + "_name"), and the state of
 * the launcher plug-in ({@link #KEY_HAS_SDK}, {@link #KEY_SDK_JVERSION}).
 * <p>
 * {@link #putString} only records the change on the one editor of the file and returns it; the
 * caller commits or applies it, which also writes the other changes recorded since.
 */
public final class MgeProperties {
    /** Whether the launcher plug-in has been downloaded once. */
    public static final String KEY_HAS_SDK = "has_sdk";
    /** Version of the launcher plug-in in place. */
    public static final String KEY_SDK_JVERSION = "sdk_jversion";

    private static final String PREFS_NAME = "mge_properties";

    private static SharedPreferences sPrefs;
    private static SharedPreferences.Editor sEditor;

    private MgeProperties() {
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static synchronized SharedPreferences.Editor getEditor(Context context) {
        SharedPreferences prefs = getPreferences(context);
        if (sEditor == null || prefs != sPrefs) {
            sPrefs = prefs;
            sEditor = prefs.edit();
        }
        return sEditor;
    }

    public static String getString(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getPreferences(context).getBoolean(key, defValue);
    }

    /** Records the value without writing it; the caller commits or applies the returned editor. */
    public static SharedPreferences.Editor putString(Context context, String key, String value) {
        return getEditor(context).putString(key, value);
    }

    /** Stores the value, written to disk in the background. */
    public static void applyPutString(Context context, String key, String value) {
        getEditor(context).putString(key, value).apply();
    }

    /** Stores the value and writes it to disk before returning. */
    public static boolean commitPutBoolean(Context context, String key, boolean value) {
        return getEditor(context).putBoolean(key, value).commit();
    }
}
