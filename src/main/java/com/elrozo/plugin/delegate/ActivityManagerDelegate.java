package com.elrozo.plugin.delegate;

import android.app.Activity;

import com.elrozo.plugin.engine.Plugin;

import java.util.Observable;

/**
 * Watches the activities of one plug-in: once the plug-in's main activity has come to the front,
 * tells the host's callback that the plug-in has loaded.
 */
public class ActivityManagerDelegate extends PluginDelegate {

    public ActivityManagerDelegate(Plugin plugin, PluginDelegateCallback callback) {
        super(plugin, callback);
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (data instanceof Activity && isMainActivity((Activity) data) && mCallback != null) {
            mCallback.onPluginLoadCompleted();
        }
    }
}
