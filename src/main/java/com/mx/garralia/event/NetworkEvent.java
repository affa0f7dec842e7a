package com.mx.garralia.event;

/**
 * Connectivity change, named by an action such as "com.mx.action.network.enabled".
 */
public class NetworkEvent {
    private final String mAction;

    public NetworkEvent(String action) {
        mAction = action;
    }

    public String getAction() {
        return mAction;
    }

    @Override
    public String toString() {
        return "NetworkEvent{" + mAction + "}";
    }
}
