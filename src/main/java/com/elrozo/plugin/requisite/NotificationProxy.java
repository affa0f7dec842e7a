package com.elrozo.plugin.requisite;

import android.util.Log;

import com.elrozo.plugin.framework.FrameworkServiceManager;
import com.elrozo.plugin.reflect.Reflect;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands between the host process and the notification manager: notifications and toasts that a
 * plug-in posts under its own package name go out under the host's, and the toast windows that
 * plug-ins show are kept in {@link #tn}, so they can be hidden when the plug-in's screen stops.
 */
public class NotificationProxy {

    private static final String TAG = "NotificationProxy";

    /** The transient-notification (toast window) objects shown since the last stop. */
    public static final List<Object> tn = new ArrayList<Object>();

    public static void pushToSystem() {
        try {
            Object manager = Reflect.on("android.app.NotificationManager").call("getService").get();
            Object proxy = ActivityManagerNativeGuard.wrap(manager, new FrameworkServiceManager.Interceptor() {
                @Override
                public Object intercept(String name, Object[] args) {
                    if (name.equals("enqueueToast") || name.equals("enqueueTextToast")) {
                        for (Object arg : args) {
                            if (arg != null && arg.getClass().getName().endsWith("$TN")) {
                                synchronized (tn) {
                                    tn.add(arg);
                                }
                            }
                        }
                    }
                    return null;
                }
            });
            Reflect.on("android.app.NotificationManager").set("sService", proxy);
            Reflect.on("android.widget.Toast").set("sService", proxy);
        } catch (Throwable e) {
            Log.w(TAG, "notification manager not hooked: " + e);
        }
    }
}
