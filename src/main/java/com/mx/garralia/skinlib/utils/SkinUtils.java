package com.mx.garralia.skinlib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Keeps the current skin name, and the skin that was in use before night mode, in the default
 * preferences.
 */
public class SkinUtils {
    public static final String SKIN_DEFAULT = "skin_default";
    public static final String SKIN_NIGHT = "nightskin.skin";

    private static final String KEY_CURRENT_SKIN = "skin_current_name";
    private static final String KEY_PREVIOUS_SKIN = "skin_previous_name";

    private SkinUtils() {
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * The skin in use; "skin_default" until another one was loaded.
     */
    public static String getCurrentSkinName(Context context) {
        return prefs(context).getString(KEY_CURRENT_SKIN, SKIN_DEFAULT);
    }

    public static void setCurrentSkinName(Context context, String skinName) {
        prefs(context).edit().putString(KEY_CURRENT_SKIN, skinName).apply();
    }

    /**
     * The skin to return to when night mode is left; "skin_default" if none was saved.
     */
    public static String getPreviousSkinName(Context context) {
        return prefs(context).getString(KEY_PREVIOUS_SKIN, SKIN_DEFAULT);
    }

    public static void setPreviousSkinName(Context context, String skinName) {
        prefs(context).edit().putString(KEY_PREVIOUS_SKIN, skinName).apply();
    }
}
