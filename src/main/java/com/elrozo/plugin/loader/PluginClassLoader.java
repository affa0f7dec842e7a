/*
 * Ties each plug-in's loader to its Plugin, which ObjectFactory.lookUp reads back through
 * getPlugin; the APK, dex and native-library paths come from the plug-in's own directories. A
 * class missing from the plug-in APK is tried in each dependency loader in the order dependOn
 * added them.
 */
package com.elrozo.plugin.loader;

import com.elrozo.plugin.engine.Plugin;

import java.util.ArrayList;
import java.util.List;

import dalvik.system.DexClassLoader;

/**
 * Loads a plug-in's classes from its APK, after the host's, and then from the shared-library APKs
 * that it depends on.
 */
public class PluginClassLoader extends DexClassLoader {

    private final Plugin plugin;
    private final List<DexClassLoader> dependencies = new ArrayList<DexClassLoader>();

    public PluginClassLoader(Plugin plugin) {
        super(plugin.getPluginPath(), plugin.getDexOptDir(plugin.getPackageName()),
                plugin.getLibExtrasDir(plugin.getPackageName()),
                plugin.getHostContext().getClassLoader());
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public void dependOn(List<String> libraryApks) {
        for (String apk : libraryApks) {
            // Each library loader shares the plug-in's optimized-dex directory and has the host
            // loader as its parent, so library classes can see host classes but not the plug-in's
            // own.
            dependencies.add(new DexClassLoader(apk, plugin.getDexOptDir(plugin.getPackageName()),
                    null, getParent()));
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        try {
            return super.findClass(name);
        } catch (ClassNotFoundException e) {
            for (DexClassLoader dependency : dependencies) {
                try {
                    return dependency.loadClass(name);
                } catch (ClassNotFoundException ignored) {
                }
            }
            throw e;
        }
    }
}
