package com.calsano.mge;

import android.content.Context;
import android.util.Log;

/**
 * Entry of the game launcher module. The host application calls init from attachBaseContext,
 * before any other class of the module loads, to start the plug-in core that runs the games.
 * The core is looked up by name, as the launcher reaches the plug-in engine only through its
 * public entry points; while it is not part of the build, init logs that and the launcher stays off.
 */
public final class MgeApp {
    private static final String TAG = "MgeApp";
    private static final String PLUGIN_CORE = "com.elrozo.plugin.core.Core";

    private MgeApp() {
    }

    public static void init(Context context) {
        try {
            Class.forName(PLUGIN_CORE).getMethod("initCore", Context.class).invoke(null, context);
        } catch (ReflectiveOperationException e) {
            Log.w(TAG, "plug-in core not started: " + e);
        }
    }
}
