package com.elrozo.plugin.loader;

import com.elrozo.plugin.engine.Plugin;

/** Told when a plug-in has been loaded and its activity is about to start. */
public interface OnLoadPluginListener {

    void onLoadFinish(Plugin plugin);
}
