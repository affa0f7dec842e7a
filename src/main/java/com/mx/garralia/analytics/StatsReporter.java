package com.mx.garralia.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.mx.garralia.intent.StatisticsInitializer;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Usage events of the app. Stand-in for an analytics service: each event is logged and counted
 * locally, one count per event name in the preferences file {@link #PREFS_NAME}.
 */
public class StatsReporter {
    private static final String LOG_TAG = "StatsReporter";

    public static final String PREFS_NAME = "mx_stats";

    private static Context sContext;

    /** Starts reporting; the launch is the first event, with the start-up time in ms. */
    public static void init(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Map<String, String> data = new HashMap<String, String>();
        data.put("startup_ms", String.valueOf(StatisticsInitializer.getStartupMillis()));
        report("app_launch", data);
    }

    public static void report(String event) {
        report(event, null);
    }

    public static void report(String event, Map<String, String> params) {
        if (event == null) {
            return;
        }
        Logger.logDebug(LOG_TAG, "event " + event + (params != null ? " " + params : ""));
        Context context = sContext != null ? sContext : AppContext.getAppContext();
        if (context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        synchronized (StatsReporter.class) {
            prefs.edit().putInt(event, prefs.getInt(event, 0) + 1).apply();
        }
    }
}
