package com.elrozo.plugin.delegate;

/** What a host screen that launched a plug-in is told by the plug-in's delegate. */
public interface PluginDelegateCallback {

    /** The plug-in's main activity has come up. */
    void onPluginLoadCompleted();
}
