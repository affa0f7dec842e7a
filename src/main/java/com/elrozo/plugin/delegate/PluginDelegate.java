/*
 * Base observer holding a plugin and callback for subclasses; update only logs.
 */
package com.elrozo.plugin.delegate;

import android.app.Activity;
import android.util.Log;

import com.elrozo.plugin.engine.Plugin;

import java.util.Observable;
import java.util.Observer;

public class PluginDelegate implements Observer {
	protected Plugin			mPlugin		= null;
	protected PluginDelegateCallback	mCallback	= null;
	static final String TAG = "__Plugin_Delegate__";
	public PluginDelegate(Plugin plugin, PluginDelegateCallback callback) {
		super();
		this.mPlugin = plugin;
		this.mCallback = callback;
	}

	@Override
	public void update(Observable observable, Object data) {
		Log.d(TAG,"update");
	}

	/**
	 * False when either the plugin or the activity is null; otherwise compares the activity's
	 * component class name with the plugin's main activity name.
	 */
	protected boolean isMainActivity(Activity activity) {
		return mPlugin != null && activity != null &&
				mPlugin.getMainActivity().equals(activity.getComponentName().getClassName());
	}

}
