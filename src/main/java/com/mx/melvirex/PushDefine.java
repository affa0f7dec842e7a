/*
 * Constants shared by the push code: the two message type values, preference keys, the broadcast
 * actions PushReceiver routes on, and the keys used both as JSON fields of a pushed message and as
 * intent extras when a message crosses a broadcast.
 */
package com.mx.melvirex;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class PushDefine {

    /**
     * SOURCE retention means PushType only lets lint check that an int is OTHERS or NEWS; nothing
     * of it remains at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({OTHERS, NEWS})
    public @interface PushType {}

    public static final int OTHERS = 0;

    public static final int NEWS = 1;

    public static final String MI_APP_ID = "YOUR_MI_APP_ID";

    public static final String MI_APP_KEY = "YOUR_MI_APP_KEY";

    /**
     * Holds the open time in milliseconds; PushManager writes it when the app opens and reads it
     * to count idle days.
     */
    public static final String PREF_KEY_LAST_OPEN_APP_TIME = "last_open_app_time";

    public static final String PREF_KEY_LAST_PUSH_CLIENT_TYPE = "last_push_client_type";

    public static final String ACTION_PUSH_INTERNAL = "com.mx.garralia.action.push.internal";

    public static final String ACTION_PUSH_NOTIFICATION = "com.mx.garralia.action.push.notification";

    /**
     * 默认属性名
     */
    public static final String PUSH_TYPE = "type";
    public static final String PUSH_TITLE = "title";
    public static final String PUSH_ICON_URL = "iconUrl";
    public static final String PUSH_SUMMARY = "summary";
    public static final String PUSH_URL = "url";

    /**
     * 过滤属性名
     */
    public static final String PUSH_DOMAIN = "domain";
    public static final String PUSH_UN_OPEN_APP_DAYS = "unOpenAppDays";
    public static final String PUSH_CHANNEL = "channel";
    public static final String PUSH_USER_ACCOUNT = "userAccount";

}
