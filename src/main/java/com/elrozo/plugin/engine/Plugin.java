/*
 * Declares the contract for a loaded plugin package: configuring it with global and path settings,
 * reading its host and package identity, resources, assets, class loader and application, and
 * driving it through start, stop and activity launches. Observers register through
 * PluginLifeCycleListener for create, open, application-create and per-activity events, and stop
 * can report completion through PluginCallBack with the stopped package name. Because it extends
 * PluginPathConfigure, a plugin itself also serves as a path configuration.
 */
package com.elrozo.plugin.engine;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.elrozo.plugin.engine.config.PluginGlobalConfigure;
import com.elrozo.plugin.engine.config.PluginPathConfigure;

public interface Plugin extends PluginPathConfigure {

    void update(String path);

    interface PluginCallBack {
        void onStop(String packageName);
    }

    interface PluginLifeCycleListener {

        void onCreate();

        void onOpen();

        void onApplicationCreate();

        void onActivityResume(Activity activity);

        void onActivityOpen(Activity activity);

        void onActivityDestroy(Activity activity);
    }

    void startActivity(String className);

    void configure(PluginGlobalConfigure pluginGlobalConfigure);

    void configure(PluginPathConfigure pluginPathConfigure);

    PluginGlobalConfigure getGlobalConfigure();

    PluginPathConfigure getPathConfigure();

    Context getHostContext();

    String getHostPackageName();

    String getPackageName();

    String getPluginPath();

    String getMainActivity();

    Resources getPluginResources();

    PackageInfo getPackageInfo();

    AssetManager getPluginAssetManager();

    boolean isOpened();

    ActivityInfo getActivity(String className);

    void addPluginLifeCycleListener(PluginLifeCycleListener pluginLifeCycleListener);

    void removePluginLifeCycleListener(PluginLifeCycleListener pluginLifeCycleListener);

    void start();

    void stop();

    void stop(PluginCallBack callBack);

    Application getPluginApplication();

    ClassLoader getPluginClassLoader();

}
