package com.calsano.main;

import android.app.Activity;

import com.elrozo.plugin.delegate.PluginDelegateCallback;
import com.elrozo.plugin.delegate.PluginDelegateManager;

import java.util.Observer;

/**
 * Callback of the launcher plug-in (plugin_main) started by {@link InitActivity}: once the
 * plug-in has loaded, stops watching it and closes the loading screen.
 */
public final class PluginDelegateCallbackWge implements PluginDelegateCallback {

    private Activity mActivity;
    private Observer observer = null;

    public PluginDelegateCallbackWge(Activity activity) {
        mActivity = activity;
    }

    /** The observer added to {@link PluginDelegateManager} for the plug-in; removed when it has loaded. */
    public void recordObserver(Observer o) {
        observer = o;
    }

    @Override
    public void onPluginLoadCompleted() {
        PluginDelegateManager.getInstance().deleteObserver(observer);
        mActivity.finish();
    }
}
