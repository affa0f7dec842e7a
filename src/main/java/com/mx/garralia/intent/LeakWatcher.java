/*
 * Holds one eagerly created instance that installs LeakCanary for the application and passes
 * objects to its RefWatcher, both only while FeatureFlags.enabled is set.
 */
package com.mx.garralia.intent;

import android.app.Application;

import com.mx.garralia.analytics.FeatureFlags;
import com.mx.brisarex.utils.Logger;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

public class LeakWatcher
{
    private static final String LOGTAG = "MxLeakCanary_TAG";

    private static LeakWatcher instance;
    private RefWatcher refWatcher;

    static {
        instance = new LeakWatcher();
    }

    private LeakWatcher() {
    }

    /**
     * Must run before watch while the flag is set, since watch uses the RefWatcher stored here.
     */
    public void install(Application application) {
        if (FeatureFlags.enabled) {
            refWatcher = LeakCanary.install(application);
        }
    }

    public void watch(Object obj) {
        // Logs every object even when the flag is off and nothing is watched.
        Logger.logInfo(LOGTAG, "watchLeaky obj=" + obj);
        if (FeatureFlags.enabled) {
            refWatcher.watch(obj);
        }
    }

    public static LeakWatcher getInstance() {
        return instance;
    }
}
