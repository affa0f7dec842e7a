/*
 * A lazily created singleton wrapping one static Otto Bus. It logs each register and unregister
 * before passing the call on, and hands each post straight to that bus.
 */
package com.mx.brisarex.bus;

import com.mx.brisarex.utils.Logger;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public final class MxBusProvider {
    
    private static final String LOG_CAT = "MxBusProvider";
    
    /**
     * ThreadEnforcer.ANY lets register, unregister and post be called from any thread.
     */
    private static final Bus bus = new Bus(ThreadEnforcer.ANY);

    private static MxBusProvider instance;

    public static MxBusProvider getInstance() {
        if (instance == null) {
            instance = new MxBusProvider();
        }
        return instance;
    }

    private MxBusProvider() {
    }

    public void register(Object object) {
        // toString() is called before registering, so a null object throws here.
        log(object.toString() + " registered");
        bus.register(object);
    }
    
    public void unregister(Object object) {
        log(object.toString() + " unRegistered");
        bus.unregister(object);
    }
    
    public void post(Object object) {
        bus.post(object);
    }
    
    private void log(String text) {
        Logger.logDebug(LOG_CAT, text);
    }
}
