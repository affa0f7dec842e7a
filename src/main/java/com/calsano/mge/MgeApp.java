package com.calsano.mge;

import android.content.Context;

import com.elrozo.plugin.core.Core;

/**
 * Entry of the game launcher module. The host application calls init from attachBaseContext,
 * before any other class of the module loads, to start the plug-in core that runs the games.
 */
public final class MgeApp {

    private MgeApp() {
    }

    public static void init(Context context) {
        Core.initCore(context);
    }
}
