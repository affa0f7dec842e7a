package com.mx.melvirex;

import android.content.Context;

/**
 * A push service client: registers the device, keeps its registration key and alias, and hands
 * raw messages to PushNotificationDispatcher.
 */
public interface PushClient {

    void initialize(Context context);

    void stop(Context context);

    void onAppOpened(Context context);

    void setUnOpenAppDays(int days);

    int getUnOpenAppDays();

    void setRegistrationKey(String key);

    /** The registration key, the channel the app registered with. */
    String getChannelId();

    void setAlias(String alias);

    /** The alias, the user account the app registered with. */
    String getUserAccount();
}
