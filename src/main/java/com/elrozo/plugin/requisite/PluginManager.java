/*
 * Holds the loaded plug-ins of the process in one shared instance, keyed by APK path in load
 * order. Every method that touches the map is synchronized on the instance, the same monitor that
 * PluginFactoryImpl holds while loading. The running plug-in is a volatile field set without the
 * lock and cleared when its plug-in is removed.
 */
package com.elrozo.plugin.requisite;

import android.content.ComponentName;
import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The loaded plug-ins, by APK path, and the one whose activity is in front. */
public class PluginManager {

    private static final PluginManager INSTANCE = new PluginManager();

    /**
     * Insertion order sets the order of getPlugins and getPluginByPackage; re-adding a path
     * replaces its entry but keeps its place.
     */
    private final Map<String, PluginImpl> plugins = new LinkedHashMap<String, PluginImpl>();
    private volatile PluginImpl currentRunning;

    public static PluginManager getInstance() {
        return INSTANCE;
    }

    public void setCurrentRunningPlugin(PluginImpl plugin) {
        currentRunning = plugin;
    }

    public PluginImpl getCurrentRunningPlugin() {
        return currentRunning;
    }

    synchronized void addPlugin(PluginImpl plugin) {
        plugins.put(plugin.getPluginPath(), plugin);
    }

    synchronized PluginImpl getPlugin(String apkPath) {
        return plugins.get(apkPath);
    }

    synchronized PluginImpl removePlugin(String apkPath) {
        PluginImpl plugin = plugins.remove(apkPath);
        // Removing the plug-in in front also clears currentRunning, so it never names an unloaded
        // plug-in.
        if (plugin == currentRunning) {
            currentRunning = null;
        }
        return plugin;
    }

    synchronized List<PluginImpl> getPlugins() {
        // A copy, so callers iterate without holding the lock.
        return new ArrayList<PluginImpl>(plugins.values());
    }

    synchronized PluginImpl getPluginByPackage(String packageName) {
        // When two loaded plug-ins share a package name, the one loaded first wins.
        for (PluginImpl plugin : plugins.values()) {
            if (plugin.getPackageName().equals(packageName)) {
                return plugin;
            }
        }
        return null;
    }

    /** The plug-in that declares the component that the intent names. */
    PluginImpl getPluginFor(Intent intent) {
        ComponentName component = intent.getComponent();
        // An implicit intent, with no component, gives null.
        return component == null ? null : getPluginByPackage(component.getPackageName());
    }
}
