package com.mx.brisarex.utils;

import android.content.Context;

import java.io.File;

/**
 * Directories of the app's own storage.
 */
public class StorageUtils {
    private static final String IMAGE_CACHE_DIR = "images";

    /**
     * The disk cache directory for downloaded images, without a trailing separator. It lies in
     * the external cache when the device has one, else in the internal cache, and is created on
     * first use.
     */
    public static String getCacheDirPath() {
        Context context = AppContext.getAppContext();
        File base = context.getExternalCacheDir();
        if (base == null) {
            base = context.getCacheDir();
        }
        File dir = new File(base, IMAGE_CACHE_DIR);
        if (!dir.exists() && !dir.mkdirs()) {
            Logger.logError("StorageUtils", "cannot create " + dir);
        }
        return dir.getAbsolutePath();
    }

    /**
     * The app's private files directory, with a trailing separator so that a file name can be
     * appended directly.
     */
    public static String getDataDir() {
        return AppContext.getAppContext().getFilesDir().getAbsolutePath() + File.separator;
    }
}
