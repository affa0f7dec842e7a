package com.elrozo.plugin.engine;

import android.content.Context;

/** What the engine keeps of the host process: the host context that Core.initCore was given. */
public final class PluginRuntime {

    public static Context sContext;

    private PluginRuntime() {
    }
}
