package com.mx.melvirex;

import android.content.Context;

/**
 * Stand-in for the vendor push SDK behind PushClient (not served by any registry). It keeps the
 * registration on the device and does not reach a push service; a message the service would
 * deliver is handed in through {@link #deliver}, which passes it on as the SDK's receiver does.
 */
public class VendorPushClient implements PushClient {
    private final String type;
    private boolean running;
    private int unOpenAppDays;
    private String registrationKey;
    private String alias;

    public VendorPushClient(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void initialize(Context context) {
        running = true;
    }

    @Override
    public void stop(Context context) {
        running = false;
    }

    @Override
    public void onAppOpened(Context context) {
        unOpenAppDays = 0;
    }

    @Override
    public void setUnOpenAppDays(int days) {
        unOpenAppDays = days;
    }

    @Override
    public int getUnOpenAppDays() {
        return unOpenAppDays;
    }

    @Override
    public void setRegistrationKey(String key) {
        registrationKey = key;
    }

    @Override
    public String getChannelId() {
        return registrationKey;
    }

    @Override
    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public String getUserAccount() {
        return alias;
    }

    /** A raw message from the push service, passed on while the client runs. */
    public void deliver(Context context, String rawMessage) {
        if (running) {
            PushNotificationDispatcher.dispatchRawMessage(context, rawMessage);
        }
    }
}
