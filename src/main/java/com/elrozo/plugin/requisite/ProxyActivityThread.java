package com.elrozo.plugin.requisite;

import android.app.Application;
import android.app.Instrumentation;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.os.Handler;

import com.elrozo.plugin.reflect.Reflect;

import java.util.List;
import java.util.Map;

/** Reaches the hidden members of the process's ActivityThread. */
public class ProxyActivityThread {

    private final Reflect thread;

    private ProxyActivityThread(Object thread) {
        this.thread = Reflect.on(thread);
    }

    public static ProxyActivityThread currentActivityThread() {
        return new ProxyActivityThread(Reflect.on("android.app.ActivityThread")
                .call("currentActivityThread").get());
    }

    public Instrumentation getInstrumentation() {
        return thread.field("mInstrumentation").get();
    }

    public void setInstrumentation(Instrumentation instrumentation) {
        thread.set("mInstrumentation", instrumentation);
    }

    /** The LoadedApk that the thread keeps for the package of info, created on first use. */
    public Object getPackageInfoNoCheck(ApplicationInfo info, Object compatibilityInfo) {
        return thread.call("getPackageInfoNoCheck", info, compatibilityInfo).get();
    }

    public void installContentProviders(Application app, List<ProviderInfo> providers) {
        thread.call("installContentProviders", app, providers);
    }

    public void setInitialApplication(Application app) {
        thread.set("mInitialApplication", app);
    }

    /** The records of the activities that the thread runs, by token. */
    public Map<Object, Object> getmActivities() {
        return thread.field("mActivities").get();
    }

    /** The handler that runs the system's requests to the thread. */
    public Handler getHandler() {
        return thread.field("mH").get();
    }
}
