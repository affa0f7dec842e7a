/*
 * Puts itself in front of the ActivityThread Handler's existing callback and passes each message
 * on to that callback afterwards. A LAUNCH_ACTIVITY message carries one launch record with intent
 * and activityInfo fields; an EXECUTE_TRANSACTION message carries a transaction whose item list
 * may hold LaunchActivityItem objects with mIntent and mInfo.
 */
package com.elrozo.plugin.requisite;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.elrozo.plugin.framework.FrameworkServiceManager;
import com.elrozo.plugin.reflect.Reflect;

import java.util.List;

/**
 * Watches the requests that the system sends to the ActivityThread: when it is told to launch
 * {@link PluginStubActivity} for a plug-in activity, the launch gets the plug-in activity's intent
 * and ActivityInfo back, so the thread creates that activity with the plug-in's LoadedApk.
 */
public class ActivityThreadService implements FrameworkServiceManager.Service, Handler.Callback {

    private static final int LAUNCH_ACTIVITY = 100;
    private static final int EXECUTE_TRANSACTION = 159;

    private Handler.Callback next;

    @Override
    public void onRegister() {
        Handler handler = ProxyActivityThread.currentActivityThread().getHandler();
        next = Reflect.on(handler).field("mCallback").get();
        // The old callback must be read before this one replaces it, or it would be lost.
        Reflect.on(handler).set("mCallback", this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == LAUNCH_ACTIVITY) {
            restore(msg.obj, "intent", "activityInfo");
        } else if (msg.what == EXECUTE_TRANSACTION) {
            for (Object item : items(msg.obj)) {
                if (item.getClass().getName().endsWith("LaunchActivityItem")) {
                    restore(item, "mIntent", "mInfo");
                }
            }
        }
        // With no earlier callback this returns false, so the Handler runs its own handleMessage
        // and launches with the rewritten fields.
        return next != null && next.handleMessage(msg);
    }

    private static List<?> items(Object transaction) {
        // The item list's field name differs by platform; the first non-null one is used, and with
        // neither the message is left unchanged.
        for (String field : new String[]{"mTransactionItems", "mActivityCallbacks"}) {
            try {
                List<?> items = Reflect.on(transaction).field(field).get();
                if (items != null) {
                    return items;
                }
            } catch (Reflect.ReflectException ignored) {
                // not this platform version's field
            }
        }
        return java.util.Collections.emptyList();
    }

    private static void restore(Object launch, String intentField, String infoField) {
        Intent target = ActivityManagerNativeGuard.targetOf(Reflect.on(launch).field(intentField).<Intent>get());
        PluginImpl plugin = target == null ? null : PluginManager.getInstance().getPluginFor(target);
        if (plugin != null) {
            // The extras are unparcelled with the plug-in's loader so Parcelable classes from the
            // plug-in APK can be found.
            target.setExtrasClassLoader(plugin.getPluginClassLoader());
            Reflect.on(launch).set(intentField, target);
            Reflect.on(launch).set(infoField, plugin.getActivity(target.getComponent().getClassName()));
        }
    }
}
