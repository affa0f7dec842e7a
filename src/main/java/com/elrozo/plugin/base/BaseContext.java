package com.elrozo.plugin.base;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.elrozo.plugin.engine.Plugin;

/**
 * The base context of a plug-in's activities and application: the host's context, but with the
 * plug-in's resources, assets, class loader, package name and application info.
 */
public class BaseContext extends ContextWrapper {

    private final Plugin plugin;

    public BaseContext(Context base, Plugin plugin) {
        super(base);
        this.plugin = plugin;
    }

    @Override
    public Resources getResources() {
        return plugin.getPluginResources();
    }

    @Override
    public AssetManager getAssets() {
        return plugin.getPluginAssetManager();
    }

    @Override
    public ClassLoader getClassLoader() {
        return plugin.getPluginClassLoader();
    }

    @Override
    public String getPackageName() {
        return plugin.getGlobalConfigure().useHostPackageName
                ? plugin.getHostPackageName() : plugin.getPackageName();
    }

    @Override
    public ApplicationInfo getApplicationInfo() {
        return plugin.getPackageInfo().applicationInfo;
    }
}
