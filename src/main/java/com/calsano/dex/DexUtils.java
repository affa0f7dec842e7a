package com.calsano.dex;

import android.content.Context;

import java.io.File;

/**
 * Where the launcher's own plug-in APKs (such as plugin_main) are kept: a private folder of the
 * app, one file per name and version ("name" + "version" + ".apk"). {@link #init} must run before
 * {@link #getApkFile}.
 */
public final class DexUtils {
    private static final String APK_DIR = "mge_plugins";

    private static DexUtils sInstance;

    private File mApkDir;

    private DexUtils() {
    }

    public static synchronized DexUtils getInstance() {
        if (sInstance == null) {
            sInstance = new DexUtils();
        }
        return sInstance;
    }

    /** Finds (and creates) the plug-in folder of the context's app. */
    public synchronized void init(Context context) {
        mApkDir = context.getDir(APK_DIR, Context.MODE_PRIVATE);
    }

    /** The file of the plug-in with this name and version; it need not exist. */
    public synchronized File getApkFile(String name, String version) {
        return new File(mApkDir, name + version + ".apk");
    }
}
