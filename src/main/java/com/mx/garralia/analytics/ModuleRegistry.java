/*
 * Records which modules the user has used, as bits of a long mask cached in memory and mirrored to
 * the preferences. init loads the stored mask, and record sets or clears a bit, writing only when
 * the mask changes.
 */
package com.mx.garralia.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.mx.brisarex.utils.Logger;

/**
 * Which modules (gestures, tab actions ...) the user has used: one bit per module in a mask kept
 * in the preferences.
 */
public class ModuleRegistry {
    private static final String LOG_TAG = "ModuleRegistry";
    private static final String PREFS_NAME = "mx_modules";
    private static final String KEY_USED_MASK = "used_modules";

    private static ModuleRegistry instance;

    private SharedPreferences mPrefs;
    /**
     * Module values are used directly as bit masks, so each module is expected to pass a
     * single-bit value such as 1, 2 or 4.
     */
    private long mUsedMask;

    private ModuleRegistry() {
    }

    public static synchronized ModuleRegistry getInstance() {
        if (instance == null) {
            instance = new ModuleRegistry();
        }
        return instance;
    }

    public void init(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mUsedMask = mPrefs.getLong(KEY_USED_MASK, 0);
    }

    /** Sets (used) or clears the module's bit. */
    public synchronized void record(int module, boolean used) {
        // For example, with mask 0b0101, record(2, true) gives 0b0111, and then record(4, false)
        // gives 0b0011.
        long mask = used ? (mUsedMask | module) : (mUsedMask & ~((long) module));
        // An unchanged mask skips both the log and the preferences write.
        if (mask == mUsedMask) {
            return;
        }
        mUsedMask = mask;
        Logger.logDebug(LOG_TAG, "module " + module + " used=" + used + " mask=" + mask);
        // Before init the change stays in memory only, and a later init replaces it with the
        // stored mask.
        if (mPrefs != null) {
            mPrefs.edit().putLong(KEY_USED_MASK, mask).apply();
        }
    }
}
