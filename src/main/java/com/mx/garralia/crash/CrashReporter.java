/*
 * Installs a process-wide uncaught-exception handler that saves each crash as a text file and then
 * passes the exception to the handler that was the default before. init must run before a crash.
 * The reporter keeps the folder, the url line and that earlier handler, and uncaughtException
 * writes the file first and delegates second.
 */
package com.mx.garralia.crash;

import android.content.Context;
import android.os.Build;

import com.mx.garralia.analytics.AppConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Uncaught-exception handler: writes the stack trace to files/crash/trace_TIME.txt (headed with
 * the app and device values and the trace url it is meant for) and then hands the exception to the
 * handler that was installed before.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {
    public static final String CRASH_DIR = "crash";

    private final File mDir;
    private final String mTraceUrl;
    private final Thread.UncaughtExceptionHandler mPrevious;

    private CrashReporter(File dir, String traceUrl, Thread.UncaughtExceptionHandler previous) {
        mDir = dir;
        mTraceUrl = traceUrl;
        mPrevious = previous;
    }

    public static void init(Context context, String traceUrl) {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // When init runs twice, the installed reporter is skipped, so the new one chains to the
        // earlier handler and each crash is written once, not twice.
        if (previous instanceof CrashReporter) {
            previous = ((CrashReporter) previous).mPrevious;
        }
        File dir = new File(context.getFilesDir(), CRASH_DIR);
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(dir, traceUrl, previous));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Any failure while writing, even an Error, is swallowed so the earlier handler still
        // runs; with no earlier handler, handling ends here.
        try {
            writeTrace(thread, ex);
        } catch (Throwable ignored) {
            // the crash is still handed on below
        }
        if (mPrevious != null) {
            mPrevious.uncaughtException(thread, ex);
        }
    }

    private void writeTrace(Thread thread, Throwable ex) throws IOException {
        // If the folder is missing and cannot be made, no trace is written and the crash is only
        // handed on.
        if (!mDir.exists() && !mDir.mkdirs()) {
            return;
        }
        // Milliseconds keep crashes within the same second in separate files, and Locale.US keeps
        // the digits ASCII on any device language.
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        PrintWriter out = new PrintWriter(new FileWriter(new File(mDir, "trace_" + time + ".txt")));
        try {
            out.println("url=" + mTraceUrl);
            out.println("version=" + AppConfig.appVersion + "(" + AppConfig.versionCode + ")");
            out.println("channel=" + AppConfig.channelId);
            out.println("model=" + Build.MODEL + ";android=" + Build.VERSION.RELEASE + ";sdk=" + Build.VERSION.SDK_INT);
            out.println("thread=" + thread.getName());
            out.println();
            ex.printStackTrace(out);
        } finally {
            out.close();
        }
    }
}
