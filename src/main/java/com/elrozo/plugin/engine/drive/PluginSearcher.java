package com.elrozo.plugin.engine.drive;

import android.content.Context;
import android.content.pm.PackageInfo;

/** Reads what the engine needs to know of a plug-in APK before loading it. */
public final class PluginSearcher {

    private PluginSearcher() {
    }

    /** The package name that the APK at apkPath declares, or null when it is no readable APK. */
    public static String getApkPackageName(Context context, String apkPath) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        return info == null ? null : info.packageName;
    }
}
