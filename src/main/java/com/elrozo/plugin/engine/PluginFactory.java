/*
 * Abstract entry point for loading plugin APKs from a path, launching their activities, and
 * stopping or uninstalling them; the overloads differ in which optional global or path
 * configuration and load listener they take. getInstance returns one process-wide implementation,
 * created reflectively by class name when PluginFactoryHolder is first touched, so this class has
 * no compile-time link to it.
 */
package com.elrozo.plugin.engine;

import android.content.Context;
import android.content.Intent;

import com.elrozo.plugin.engine.config.PluginGlobalConfigure;
import com.elrozo.plugin.engine.config.PluginPathConfigure;
import com.elrozo.plugin.loader.OnLoadPluginListener;
import com.elrozo.plugin.reflect.Reflect;

/**
 * Factory Method
 */
public abstract class PluginFactory {

    public abstract Plugin loadPluginFromPath(Context context, String pluginApk);

    public abstract Plugin loadPluginFromPath(Context context, String pluginApk, PluginPathConfigure pluginPathConfigure);

    public abstract Plugin loadPluginFromPath(Context context, String pluginApk, PluginGlobalConfigure pluginGlobalConfigure);

    public abstract Plugin loadPluginFromPath(Context context, String pluginApk, PluginGlobalConfigure pluginGlobalConfigure, PluginPathConfigure pluginPathConfigure);

    public abstract void startActivity(Context context, Plugin plugin, String className, OnLoadPluginListener listener);

    public abstract void startMainActivity(Context context, String pluginApk, PluginGlobalConfigure pluginGlobalConfigure, OnLoadPluginListener listener);

    public abstract void startActivity(Context context, Plugin plugin, Intent intent, OnLoadPluginListener listener);

    public abstract void startMainActivity(Context context, String pluginApk, OnLoadPluginListener listener);

    public abstract void startMainActivity(Context context, String pluginApk);

    public abstract void startMainActivity(Context context, Plugin plugin);

    public abstract void startMainActivity(Context context, Plugin plugin, OnLoadPluginListener listener);

    public abstract void stopAndUninstallAllPlugins(String path, Plugin.PluginCallBack callBack);

    public abstract void uninstallPlugin(String path);

    public abstract void stopAndUninstallPlugin(String pluginApk, Plugin.PluginCallBack callBack);

    /**
     * The holder class is initialized on the first call, and JVM class initialization makes the
     * creation happen once and thread-safely without explicit locking.
     */
    public static PluginFactory getInstance() {
        return PluginFactoryHolder.INSTANCE;
    }

    static final class PluginFactoryHolder {
        /**
         * The implementation is named only by this string and built with its no-argument
         * constructor, so a class must exist under exactly this name at runtime.
         */
        public static final PluginFactory INSTANCE = Reflect.on("com.elrozo.plugin.requisite.PluginFactoryImpl").create().get();
    }
}
