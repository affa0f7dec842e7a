package com.elrozo.plugin.delegate;

import android.app.Activity;

import java.util.Observable;

/**
 * Hands the plug-in activity events that PluginInstrumentation sees to the observing delegates
 * (ActivityManagerDelegate): each observer's update gets the Activity that was created or resumed.
 */
public class PluginDelegateManager extends Observable {

    private static final PluginDelegateManager INSTANCE = new PluginDelegateManager();

    public static PluginDelegateManager getInstance() {
        return INSTANCE;
    }

    /** Tells the delegates that activity has come to the front. */
    public void onActivityResumed(Activity activity) {
        setChanged();
        notifyObservers(activity);
    }
}
