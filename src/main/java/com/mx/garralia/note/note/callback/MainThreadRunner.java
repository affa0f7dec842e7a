/*
 * Delivers operation results and other work to the UI thread. runOnUiThread runs a task inline
 * when the caller is already on the main looper's thread, and otherwise posts it through the
 * tracked foreground activity. notifyListener wraps a listener callback this way and skips a null
 * listener.
 */
package com.mx.garralia.note.note.callback;

import android.app.Activity;
import android.os.Looper;

import com.mx.garralia.core.ForegroundActivityTracker;

public class MainThreadRunner {
    public static void notifyListener(final OperationListener listener, final OperationResult result) {
        if (null != listener) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onResult(result);
                }
            });
        }
    }

    public static void runOnUiThread(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            // Off the main thread, the task is dropped with no error when no foreground activity
            // is tracked or the runnable is null.
            Activity activity = ForegroundActivityTracker.getInstance().getActivity();
            if (null != activity && null != runnable) {
                activity.runOnUiThread(runnable);
            }
        }
    }

    private static boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }
}
