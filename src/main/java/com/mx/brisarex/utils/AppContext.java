package com.mx.brisarex.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

/**
 * Holds the application context for code that has no context of its own, plus a handler on the
 * main thread.
 *
 * <p>The application sets it once, first thing in its onCreate ({@link #init}).
 */
public class AppContext {

    private static Context sContext;

    private static Handler sMainHandler;

    /**
     * Keeps the application context of the given context (or the context itself when it has
     * none yet).
     */
    public static void init(Context context) {
        Context appContext = context.getApplicationContext();
        sContext = appContext != null ? appContext : context;
    }

    /**
     * The application context; null before {@link #init} ran.
     */
    public static Context getAppContext() {
        return sContext;
    }

    public static String getString(int resId) {
        return sContext.getString(resId);
    }

    public static int getDimensionPixelSize(int resId) {
        return sContext.getResources().getDimensionPixelSize(resId);
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(sContext, resId);
    }

    /**
     * A handler on the main looper, made on first use.
     */
    public static synchronized Handler getMainHandler() {
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        return sMainHandler;
    }

    /**
     * Queues r on the main thread.
     */
    public static void postToMainThread(Runnable r) {
        getMainHandler().post(r);
    }
}
