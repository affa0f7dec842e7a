package com.mx.brisarex.utils;

import android.util.Log;

import com.mx.brisarex.DebugTool;

/**
 * Log output of the app and its libraries, written through {@link android.util.Log}.
 *
 * <p>Nothing is written unless {@link DebugTool#isDebugEnabled()} is true, i.e. the build is
 * debuggable (see {@link com.mx.brisarex.MxCore#init}).
 */
public class Logger {

    public static void logVerbose(String tag, String msg) {
        if (DebugTool.isDebugEnabled()) {
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void logDebug(String tag, String msg) {
        if (DebugTool.isDebugEnabled()) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void logInfo(String tag, String msg) {
        if (DebugTool.isDebugEnabled()) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    /**
     * Info message with the stack trace of the given throwable appended.
     */
    public static void logInfo(String tag, String msg, Throwable tr) {
        if (DebugTool.isDebugEnabled()) {
            Log.i(tag, String.valueOf(msg), tr);
        }
    }

    public static void logWarn(String tag, String msg) {
        if (DebugTool.isDebugEnabled()) {
            Log.w(tag, String.valueOf(msg));
        }
    }

    public static void logError(String tag, String msg) {
        if (DebugTool.isDebugEnabled()) {
            Log.e(tag, String.valueOf(msg));
        }
    }
}
