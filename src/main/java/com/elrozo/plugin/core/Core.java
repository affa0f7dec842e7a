/*
 * Sets up the plugin runtime for the process: initCore stores the host context on PluginRuntime
 * and, while not yet initialized, registers a runner plus activity-manager, activity-thread and
 * package-manager hooks with FrameworkServiceManager, then pushes the instrumentation and
 * notification proxies into the system.
 */
package com.elrozo.plugin.core;

import android.content.Context;

import com.elrozo.plugin.engine.PluginRuntime;
import com.elrozo.plugin.framework.FrameworkServiceManager;
import com.elrozo.plugin.requisite.ActivityManagerNativeGuard;
import com.elrozo.plugin.requisite.ActivityThreadService;
import com.elrozo.plugin.requisite.NotificationProxy;
import com.elrozo.plugin.requisite.PackageManagerGuard;
import com.elrozo.plugin.requisite.PluginInstrumentation;
import com.elrozo.plugin.requisite.PluginServiceRunner;

public class Core {

    private static boolean isInit = false;

    private Core() {

    }

    /**
     * The context is overwritten on every call, even after setup, while the registrations in
     * pushAllToSystem run only while isInit is still false.
     */
    public static void initCore(Context sContext) {
        PluginRuntime.sContext = sContext;
        if (!isInit) {
            synchronized (Core.class) {
                pushAllToSystem();
                isInit = true;
            }
        }

    }
    private static void pushAllToSystem() {
        FrameworkServiceManager frameworkServiceManager = FrameworkServiceManager.ServiceHolder.getServiceManager();
        // pushToSystem
        frameworkServiceManager.registerService(new PluginServiceRunner(),"PluginServiceRunner");
        // Unlike the runner above, these three services are registered without an explicit name.
        frameworkServiceManager.registerService(new ActivityManagerNativeGuard());
        frameworkServiceManager.registerService(new ActivityThreadService());
        frameworkServiceManager.registerService(new PackageManagerGuard());
        PluginInstrumentation.pushToSystem();
        NotificationProxy.pushToSystem();
    }

    public static boolean isInit() {
        return isInit;
    }
}
