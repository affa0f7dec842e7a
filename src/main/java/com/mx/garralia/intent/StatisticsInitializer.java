package com.mx.garralia.intent;

import android.os.SystemClock;

/**
 * Marks the start of the app process for the statistics; StatsReporter reports the start-up time
 * when it is initialised.
 */
public class StatisticsInitializer {
    private static long sStartTime = -1;

    /** Called first thing in the Application's start-up. */
    public static void init() {
        sStartTime = SystemClock.elapsedRealtime();
    }

    /** Milliseconds since {@link #init()}, or -1 when it was not called. */
    public static long getStartupMillis() {
        return sStartTime < 0 ? -1 : SystemClock.elapsedRealtime() - sStartTime;
    }
}
