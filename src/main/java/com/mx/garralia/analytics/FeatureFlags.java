package com.mx.garralia.analytics;

import android.util.Log;

/**
 * Developer switches read once when the class loads. The leak watcher runs only when the log tag
 * "MxLeakCanary" is enabled for DEBUG (adb shell setprop log.tag.MxLeakCanary DEBUG).
 */
public class FeatureFlags {
    public static final boolean enabled = Log.isLoggable("MxLeakCanary", Log.DEBUG);
}
