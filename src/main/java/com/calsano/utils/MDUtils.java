package com.calsano.utils;

import com.mx.brisarex.utils.CryptoUtils;

import java.io.File;

/**
 * MD5 of downloaded files, to check them against the value the game server gives.
 */
public final class MDUtils {

    private MDUtils() {
    }

    /** MD5 of the file's content as lower-case hex, or null when it cannot be read. */
    public static String md5File(String path) {
        return CryptoUtils.getFileMd5(new File(path));
    }
}
