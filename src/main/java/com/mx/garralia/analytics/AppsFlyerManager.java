package com.mx.garralia.analytics;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Conversion tags (register, first note, default browser ...). Stand-in for the attribution
 * service: a tag is handed to {@link StatsReporter}; a "first" tag only once per install.
 */
public class AppsFlyerManager {
    private static final String PREFS_NAME = "mx_appsflyer";

    private static AppsFlyerManager instance;

    private SharedPreferences mPrefs;

    private AppsFlyerManager() {
    }

    public static synchronized AppsFlyerManager getInstance() {
        if (instance == null) {
            instance = new AppsFlyerManager();
        }
        return instance;
    }

    public void init(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Reports the tag the first time only; later calls are dropped. */
    public synchronized void trackFirstClick(String tag) {
        if (mPrefs == null || mPrefs.getBoolean(tag, false)) {
            return;
        }
        mPrefs.edit().putBoolean(tag, true).apply();
        StatsReporter.report(tag);
    }

    /** Reports the tag every time. */
    public void trackClick(String tag) {
        StatsReporter.report(tag);
    }
}
