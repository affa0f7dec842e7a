/*
 * Turns each connectivity broadcast into a connection type (none, wifi or mobile) and posts bus
 * events only when that type changes. Losing the network posts the disabled event; gaining it
 * posts the network-enabled event and then one naming the type.
 */
package com.mx.garralia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.mx.garralia.event.NetworkEvent;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.dataurl.NetworkUtils;

/**
 * Turns connectivity broadcasts into NetworkEvents on the bus: "com.mx.action.network.enabled"
 * when the network comes back, "com.mx.action.network.disabled" when it goes, and
 * "com.mx.action.wifi.enabled" / "com.mx.action.mobile.enabled" when the connection type changes.
 */
public class MxReceiver extends BroadcastReceiver {
    /**
     * Empty until the first broadcast, so the first connected report also counts as the network
     * coming back.
     */
    private String lastType = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        String type = !NetworkUtils.isNetworkAvailable() ? "none"
                : NetworkUtils.isWifiConnected() ? "wifi" : "mobile";
        if (type.equals(lastType)) {
            return;
        }
        // Read before lastType is overwritten. Example: "none" to "wifi" posts network.enabled
        // then wifi.enabled, while "wifi" to "mobile" posts only mobile.enabled.
        boolean wasConnected = !lastType.isEmpty() && !"none".equals(lastType);
        lastType = type;
        if ("none".equals(type)) {
            MxBusProvider.getInstance().post(new NetworkEvent("com.mx.action.network.disabled"));
            return;
        }
        if (!wasConnected) {
            MxBusProvider.getInstance().post(new NetworkEvent("com.mx.action.network.enabled"));
        }
        MxBusProvider.getInstance().post(new NetworkEvent("com.mx.action." + type + ".enabled"));
    }
}
