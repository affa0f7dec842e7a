package com.mx.brisarex.utils;

import java.io.File;

/**
 * The cache directory of the image gallery, kept apart from the other image caches because the
 * gallery empties its directory as a whole.
 */
public class CacheDirUtils {
    private static final String GALLERY_CACHE_DIR = "gallery";

    /**
     * The gallery cache directory with a trailing separator, so that a file name can be
     * appended directly. It is created on first use.
     */
    public static String getCacheDir() {
        File dir = new File(AppContext.getAppContext().getCacheDir(), GALLERY_CACHE_DIR);
        if (!dir.exists() && !dir.mkdirs()) {
            Logger.logError("CacheDirUtils", "cannot create " + dir);
        }
        return dir.getAbsolutePath() + File.separator;
    }
}
