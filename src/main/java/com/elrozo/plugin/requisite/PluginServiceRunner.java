/*
 * Runs plug-in services in the host process, keyed by ComponentName, with both methods
 * synchronized on the runner. The first start loads the class through the plug-in's class loader,
 * attaches a BaseContext, calls onCreate and records the service; every start then calls
 * onStartCommand. A stop removes the record and calls onDestroy.
 */
package com.elrozo.plugin.requisite;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.elrozo.plugin.base.BaseContext;
import com.elrozo.plugin.reflect.Reflect;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs plug-in services inside the host process, which the system knows nothing of: a start
 * creates the service once and hands it each start intent; a stop destroys it.
 */
public class PluginServiceRunner {

    private final Map<ComponentName, Service> running = new HashMap<ComponentName, Service>();
    /**
     * One counter shared by all services, so start ids rise across them from 1.
     */
    private int startId;

    public synchronized ComponentName startService(PluginImpl plugin, Intent intent) {
        ComponentName component = intent.getComponent();
        Service service = running.get(component);
        try {
            if (service == null) {
                service = (Service) plugin.getPluginClassLoader().loadClass(component.getClassName()).newInstance();
                Reflect.on(service).call("attachBaseContext", new BaseContext(plugin.getHostContext(), plugin));
                service.onCreate();
                // The service is recorded only after onCreate returns, so one whose onCreate
                // throws is not kept, and the next start creates it afresh.
                running.put(component, service);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can't start " + component, e);
        }
        // Flags are always 0; a first start gets id 1, and a start of any service after it gets 2.
        service.onStartCommand(intent, 0, ++startId);
        return component;
    }

    public synchronized boolean stopService(Intent intent) {
        Service service = running.remove(intent.getComponent());
        if (service != null) {
            service.onDestroy();
        }
        // True only when the component was running.
        return service != null;
    }
}
