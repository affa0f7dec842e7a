package com.elrozo.plugin.engine.config;

import com.elrozo.plugin.engine.PluginRuntime;

import java.io.File;

/**
 * Where a plug-in's files go, per plug-in package: its data directory, its optimized dex and its
 * unpacked native libraries. {@link #DEFAULT} puts them under the host's private "plugins"
 * directory.
 */
public interface PluginPathConfigure {

    PluginPathConfigure DEFAULT = new PluginPathConfigure() {
        private String dir(String pkg, String name) {
            File dir = new File(PluginRuntime.sContext.getDir("plugins", 0), pkg + File.separator + name);
            dir.mkdirs();
            return dir.getAbsolutePath();
        }

        @Override
        public String getAppDataDir(String pkg) {
            return dir(pkg, "data");
        }

        @Override
        public String getDexOptDir(String pkg) {
            return dir(pkg, "dex");
        }

        @Override
        public String getLibExtrasDir(String pkg) {
            return dir(pkg, "lib");
        }
    };

    String getAppDataDir(String pkg);

    String getDexOptDir(String pkg);

    String getLibExtrasDir(String pkg);
}
