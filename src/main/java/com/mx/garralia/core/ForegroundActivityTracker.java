/*
 * Process-wide singleton that remembers the most recently set activity through a weak reference
 * and answers whether the app's process is in the foreground. isAppInForeground first needs a live
 * activity for a context, then asks ActivityManager for the running processes and looks for this
 * package with foreground importance. It also hands out one shared Handler.
 */
package com.mx.garralia.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;


import java.lang.ref.WeakReference;
import java.util.List;

public class ForegroundActivityTracker {
    private Handler handler;
    /**
     * Created eagerly when the class loads; the no-argument Handler in the constructor binds to
     * the looper of the thread that first touches this class, and fails there if that thread has
     * none.
     */
    private static ForegroundActivityTracker instance = new ForegroundActivityTracker();
    /**
     * Weak, so the tracker does not keep a finished activity alive; it can read back as null after
     * collection.
     */
    private WeakReference<Activity> activityRef;

    private ForegroundActivityTracker() {
        handler = new Handler();
    }

    public static ForegroundActivityTracker getInstance() {
        return instance;
    }

    public void setActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public Activity getActivity() {
        Activity activity = null;
        if (activityRef != null) {
            activity = activityRef.get();
        }
        // Null when nothing was set or the reference was cleared.
        return activity;
    }

    public boolean isAppInForeground() {
        Activity activity = getActivity();
        // With no live activity there is no context to query, so the answer is false.
        if (activity == null) {
            return false;
        }
        return isProcessForeground(activity.getApplicationContext());
    }

    private boolean isProcessForeground(Context context) {
        boolean isForeground = false;
        ActivityManager activityManager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        // A null or empty process list counts as not in the foreground.
        if (procInfos == null || procInfos.size() == 0) {
            return isForeground;
        }
        for (int i = 0; i < procInfos.size(); i++) {
            ActivityManager.RunningAppProcessInfo appProcess = procInfos.get(i);
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                // Only the process whose name equals the package name counts; any other process of
                // the app is not matched.
                if (appProcess.processName.equals(context.getPackageName())) {
                    isForeground = true;
                    break;
                }
            }
        }
        return isForeground;
    }

    public Handler getHandler() {
        return handler;
    }

}
