package com.elrozo.plugin.framework;

import com.elrozo.plugin.engine.PluginRuntime;
import com.elrozo.plugin.engine.config.PluginPathConfigure;
import com.elrozo.plugin.engine.drive.PluginSearcher;

import java.io.File;

/** Manages the optimized dex that the engine writes for plug-in APKs. */
public final class DexHelper {

    private DexHelper() {
    }

    /** Deletes the optimized dex written for the APK at apkPath, so that its next load reads it anew. */
    public static void unLoadAllDex(String apkPath) {
        String packageName = PluginSearcher.getApkPackageName(PluginRuntime.sContext, apkPath);
        if (packageName == null) {
            return;
        }
        File[] files = new File(PluginPathConfigure.DEFAULT.getDexOptDir(packageName)).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
