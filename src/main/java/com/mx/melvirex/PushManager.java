/*
 * Holds one process-wide push client. register builds it from the detected client type, stops an
 * MI client when another type is detected, initializes it and passes idle days, key and alias.
 * onAppOpened stores the open time that register later reads, and forwards the event once a client
 * exists.
 */
package com.mx.melvirex;

import android.content.Context;
import android.content.SharedPreferences;

import com.mx.brisarex.utils.PreferenceUtils;
import com.mx.melvirex.utils.AppStateUtils;

/**
 * 应用推送管理类
 */
public class PushManager {

    private static final String TAG = "PushManager";

    private PushClient client;

    private static final PushManager instance = new PushManager();

    private PushManager() {

    }

    public final static PushManager getInstance() {
        return instance;
    }

    /**
     * 初始化推送客户端并注册。
     *
     * @param regKey    注册用的key，为空时不设置。
     * @param extraInfo 额外的参数，作为别名设置，为空时不设置。
     */
    public void register(Context context, String regKey, String extraInfo) {
        // Outside the foreground nothing is set up, so client stays null and matchesFilter then
        // lets every message pass.
        if (!AppStateUtils.isAppForeground(context)) {
            return;
        }

        ensureReady(context);

        // Created only once; later calls reuse it even if the detected type has changed.
        if (client == null) {
            client = createClient(getPushClientType(context));
        }

        // A separate MI client is created only to be stopped; this runs on every register call,
        // not only after a type change.
        if (!getPushClientType(context).equals("MI")) {
            // 解注册MI
            PushClient compatClient = createClient("MI");
            compatClient.stop(context);
        }

        client.initialize(context);

        client.setUnOpenAppDays(getDaysSinceLastOpen(context));

        // A null key or alias leaves that setting untouched.
        if (regKey != null) {
            client.setRegistrationKey(regKey);
        }
        if (extraInfo != null) {
            client.setAlias(extraInfo);
        }
    }

    public void onAppOpened(Context context) {
        saveLastOpenTime(context);
        // The client is null when register returned early (app not in front at start).
        if (client != null) {
            client.onAppOpened(context);
        }
    }

    public String getPushClientType(Context context) {
        return PushClientFactory.Factory.getInstance().detectType(context);
    }

    public PushClient getClient() {
        return client;
    }

    private PushClient createClient(String type) {
        return PushClientFactory.Factory.getInstance().createClient(type);
    }

    private void ensureReady(Context context) {

    }

    private void saveLastOpenTime(Context context) {
        SharedPreferences.Editor editor = PreferenceUtils.getPreferences(context).edit();
        editor.putLong(PushDefine.PREF_KEY_LAST_OPEN_APP_TIME, System.currentTimeMillis());
        editor.apply();
    }

    private static int getDaysSinceLastOpen(Context context) {
        long lastTime = PreferenceUtils.getPreferences(context)
            .getLong(PushDefine.PREF_KEY_LAST_OPEN_APP_TIME, System.currentTimeMillis());
        // With no saved time the default is now, giving 0. Example: last open 302400000 ms ago
        // (3.5 days) / 86400000 = 3, since integer division drops the fraction.
        return (int) ((System.currentTimeMillis() - lastTime) / (24 * 60 * 60 * 1000));
    }
}
