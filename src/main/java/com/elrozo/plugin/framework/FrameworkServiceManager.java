package com.elrozo.plugin.framework;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the engine's hooks into the framework. A hook is installed when it is registered; one that
 * the platform has no place for is logged and left out, and the host runs on without it.
 */
public final class FrameworkServiceManager {

    private static final String TAG = "FrameworkServiceManager";

    /** A hook into the framework. */
    public interface Service {
        void onRegister() throws Exception;
    }

    /** Sees each call to a wrapped system service first; a non-null answer is returned as its result. */
    public interface Interceptor {
        Object intercept(String name, Object[] args);
    }

    public static final class ServiceHolder {
        private static final FrameworkServiceManager INSTANCE = new FrameworkServiceManager();

        public static FrameworkServiceManager getServiceManager() {
            return INSTANCE;
        }
    }

    private final Map<String, Object> services = new LinkedHashMap<String, Object>();

    private FrameworkServiceManager() {
    }

    public void registerService(Object service) {
        registerService(service, service.getClass().getSimpleName());
    }

    public synchronized void registerService(Object service, String name) {
        services.put(name, service);
        if (service instanceof Service) {
            try {
                ((Service) service).onRegister();
            } catch (Throwable e) {
                Log.w(TAG, name + " not installed: " + e);
            }
        }
    }

    public synchronized Object getService(String name) {
        return services.get(name);
    }
}
