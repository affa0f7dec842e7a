package com.elrozo.plugin.requisite;

import android.content.Intent;

import com.elrozo.plugin.engine.PluginRuntime;
import com.elrozo.plugin.framework.FrameworkServiceManager;
import com.elrozo.plugin.reflect.Reflect;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Stands between the host process and the activity manager: a start of a plug-in activity goes out
 * as a start of {@link PluginStubActivity} carrying the real intent, plug-in services run in this
 * process through {@link PluginServiceRunner}, and a plug-in's package name given as the caller
 * becomes the host's, which the system knows.
 */
public class ActivityManagerNativeGuard implements FrameworkServiceManager.Service,
        FrameworkServiceManager.Interceptor {

    /** The extra of the stub's intent that holds the plug-in activity's intent. */
    public static final String EXTRA_TARGET = "com.elrozo.plugin.TARGET_INTENT";

    private static final String[][] SINGLETONS = {
            {"android.app.ActivityTaskManager", "IActivityTaskManagerSingleton"},
            {"android.app.ActivityManager", "IActivityManagerSingleton"},
            {"android.app.ActivityManagerNative", "gDefault"}};

    @Override
    public void onRegister() {
        int installed = 0;
        for (String[] singleton : SINGLETONS) {
            try {
                Object holder = Reflect.on(singleton[0]).field(singleton[1]).get();
                Object manager = Reflect.on(holder).call("get").get();
                Reflect.on(holder).set("mInstance", wrap(manager, this));
                installed++;
            } catch (Throwable ignored) {
                // this platform version keeps the manager elsewhere
            }
        }
        if (installed == 0) {
            throw new IllegalStateException("no activity manager found");
        }
    }

    /**
     * A proxy for the system service object base: each call goes to the interceptor, then, with
     * plug-in package names made the host's, to base.
     */
    static Object wrap(final Object base, final FrameworkServiceManager.Interceptor interceptor) {
        return Proxy.newProxyInstance(base.getClass().getClassLoader(), base.getClass().getInterfaces(),
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        Object result = interceptor.intercept(method.getName(), args);
                        if (result != null) {
                            return result;
                        }
                        toHostPackage(args);
                        try {
                            return method.invoke(base, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                });
    }

    /** Replaces each argument that names a loaded plug-in's package with the host's package. */
    static void toHostPackage(Object[] args) {
        if (args == null) {
            return;
        }
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof String && PluginManager.getInstance().getPluginByPackage((String) args[i]) != null) {
                args[i] = PluginRuntime.sContext.getPackageName();
            }
        }
    }

    /** Answers a call itself, or changes its intents and returns null to let it through. */
    @Override
    public Object intercept(String name, Object[] args) {
        if (args == null) {
            return null;
        }
        for (int i = 0; i < args.length; i++) {
            if (!(args[i] instanceof Intent)) {
                continue;
            }
            Intent intent = (Intent) args[i];
            PluginImpl plugin = PluginManager.getInstance().getPluginFor(intent);
            if (plugin == null) {
                continue;
            }
            String className = intent.getComponent().getClassName();
            if (name.startsWith("startActivity") && plugin.getActivity(className) != null) {
                Intent stub = new Intent();
                stub.setClassName(PluginRuntime.sContext.getPackageName(), PluginStubActivity.class.getName());
                stub.setFlags(intent.getFlags());
                stub.putExtra(EXTRA_TARGET, intent);
                args[i] = stub;
            } else if (plugin.getService(className) != null && name.equals("startService")) {
                return runner().startService(plugin, intent);
            } else if (plugin.getService(className) != null && name.equals("stopService")) {
                return runner().stopService(intent) ? 1 : 0;
            }
        }
        return null;
    }

    private static PluginServiceRunner runner() {
        return (PluginServiceRunner) FrameworkServiceManager.ServiceHolder.getServiceManager()
                .getService("PluginServiceRunner");
    }

    /** The plug-in activity's intent that a stub intent carries, or null for any other intent. */
    static Intent targetOf(Intent intent) {
        return intent == null ? null : (Intent) intent.getParcelableExtra(EXTRA_TARGET);
    }
}
