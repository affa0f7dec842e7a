package com.calsano.utils;

import com.mx.brisarex.utils.Logger;

/**
 * Log output of the game launcher, with the calls of {@link android.util.Log}. It goes through
 * the app's {@link Logger}, so nothing is written unless the build is debuggable.
 */
public final class Log {

    private Log() {
    }

    public static void v(String tag, String msg) {
        Logger.logVerbose(tag, msg);
    }

    public static void d(String tag, String msg) {
        Logger.logDebug(tag, msg);
    }

    public static void i(String tag, String msg) {
        Logger.logInfo(tag, msg);
    }

    public static void w(String tag, String msg) {
        Logger.logWarn(tag, msg);
    }

    public static void e(String tag, String msg) {
        Logger.logError(tag, msg);
    }
}
