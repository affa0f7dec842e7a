/*
 * Loads plug-in APKs and starts their activities. Every load overload ends in the four-argument
 * one, filling in a new PluginGlobalConfigure and PluginPathConfigure.DEFAULT; every start
 * overload ends in startActivity with an explicit intent. The stop methods stop a plug-in and then
 * drop it from PluginManager.
 */
package com.elrozo.plugin.requisite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.elrozo.plugin.engine.Plugin;
import com.elrozo.plugin.engine.PluginFactory;
import com.elrozo.plugin.engine.config.PluginGlobalConfigure;
import com.elrozo.plugin.engine.config.PluginPathConfigure;
import com.elrozo.plugin.loader.OnLoadPluginListener;

import java.io.File;

/**
 * Loads plug-in APKs into the host process and starts their activities. A plug-in is loaded once
 * per APK path; later loads of the same path return it.
 */
public class PluginFactoryImpl extends PluginFactory {

    @Override
    public Plugin loadPluginFromPath(Context context, String pluginApk) {
        return loadPluginFromPath(context, pluginApk, new PluginGlobalConfigure(), PluginPathConfigure.DEFAULT);
    }

    @Override
    public Plugin loadPluginFromPath(Context context, String pluginApk, PluginPathConfigure pluginPathConfigure) {
        return loadPluginFromPath(context, pluginApk, new PluginGlobalConfigure(), pluginPathConfigure);
    }

    @Override
    public Plugin loadPluginFromPath(Context context, String pluginApk, PluginGlobalConfigure pluginGlobalConfigure) {
        return loadPluginFromPath(context, pluginApk, pluginGlobalConfigure, PluginPathConfigure.DEFAULT);
    }

    @Override
    public Plugin loadPluginFromPath(Context context, String pluginApk,
                                     PluginGlobalConfigure pluginGlobalConfigure, PluginPathConfigure pluginPathConfigure) {
        // Locking the manager uses the same monitor as its synchronized methods, so the lookup and
        // the later addPlugin act as one step and two threads cannot build the same path twice.
        synchronized (PluginManager.getInstance()) {
            // A path that is already loaded is returned as it is, and the configures passed this
            // time are not applied.
            PluginImpl plugin = PluginManager.getInstance().getPlugin(pluginApk);
            if (plugin != null) {
                return plugin;
            }
            plugin = new PluginImpl();
            // The plug-in keeps the application context rather than the caller's context, which
            // may be an activity.
            plugin.setHostContext(context.getApplicationContext());
            plugin.setPluginPath(pluginApk);
            // The global configure is applied before the path configure.
            plugin.configure(pluginGlobalConfigure);
            plugin.configure(pluginPathConfigure);
            // The plug-in is registered only after every step here succeeds, so an exception in
            // any of them leaves nothing in the manager.
            plugin.createPackageInfoForSelf();
            try {
                // A manifest that cannot be parsed becomes a RuntimeException naming the APK.
                plugin.componentParser.parse(pluginApk);
            } catch (Exception e) {
                throw new RuntimeException("Can't read the manifest of " + pluginApk, e);
            }
            plugin.reflectAllApplicationInfo();
            plugin.createClassLoaderForSelf();
            plugin.createLoadedApkForSelf();
            // isLoaded is set before addPlugin, so anything found through the manager is already
            // marked loaded.
            plugin.isLoaded = true;
            PluginManager.getInstance().addPlugin(plugin);
            return plugin;
        }
    }

    @Override
    public void startActivity(Context context, Plugin plugin, String className, OnLoadPluginListener listener) {
        // The explicit package and class let PluginManager.getPluginFor match this intent by its
        // component.
        Intent intent = new Intent();
        intent.setClassName(plugin.getPackageName(), className);
        startActivity(context, plugin, intent, listener);
    }

    @Override
    public void startActivity(Context context, Plugin plugin, Intent intent, OnLoadPluginListener listener) {
        // The listener runs synchronously before the start, since the plug-in is already loaded.
        if (listener != null) {
            listener.onLoadFinish(plugin);
        }
        // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a context that is
        // not an activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public void startMainActivity(Context context, String pluginApk, PluginGlobalConfigure pluginGlobalConfigure,
                                  OnLoadPluginListener listener) {
        // Loads the APK, or reuses the loaded one, then starts its main activity.
        startMainActivity(context, loadPluginFromPath(context, pluginApk, pluginGlobalConfigure), listener);
    }

    @Override
    public void startMainActivity(Context context, String pluginApk, OnLoadPluginListener listener) {
        startMainActivity(context, loadPluginFromPath(context, pluginApk), listener);
    }

    @Override
    public void startMainActivity(Context context, String pluginApk) {
        // The cast picks the listener overload; a bare null would match the PluginGlobalConfigure
        // overload as well.
        startMainActivity(context, pluginApk, (OnLoadPluginListener) null);
    }

    @Override
    public void startMainActivity(Context context, Plugin plugin) {
        startMainActivity(context, plugin, null);
    }

    @Override
    public void startMainActivity(Context context, Plugin plugin, OnLoadPluginListener listener) {
        startActivity(context, plugin, plugin.getMainActivity(), listener);
    }

    /** Stops and unloads every plug-in loaded from the folder that holds path. */
    @Override
    public void stopAndUninstallAllPlugins(String path, Plugin.PluginCallBack callBack) {
        // For /data/p/a.apk the folder is /data/p, and every plug-in whose APK lies in /data/p is
        // stopped, a.apk included.
        String folder = new File(path).getParent();
        // getPlugins returns a copy, so removing plug-ins inside the loop does not disturb it.
        for (PluginImpl plugin : PluginManager.getInstance().getPlugins()) {
            if (String.valueOf(folder).equals(new File(plugin.getPluginPath()).getParent())) {
                stopAndUninstallPlugin(plugin.getPluginPath(), callBack);
            }
        }
    }

    @Override
    public void uninstallPlugin(String path) {
        // Only drops the plug-in from the manager; it is not stopped.
        PluginManager.getInstance().removePlugin(path);
    }

    @Override
    public void stopAndUninstallPlugin(String pluginApk, Plugin.PluginCallBack callBack) {
        PluginImpl plugin = PluginManager.getInstance().getPlugin(pluginApk);
        if (plugin != null) {
            // Stops the plug-in before removing it from the manager.
            plugin.stop(callBack);
            uninstallPlugin(pluginApk);
        }
    }
}
