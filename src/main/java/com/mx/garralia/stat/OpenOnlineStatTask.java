/*
 * Reports the open-while-online statistic by comparing a stored day string with today: run returns
 * early when today's day is already stored or there is no network. Otherwise it reports, stores
 * today, and posts a log line to the handler when one is given.
 */
package com.mx.garralia.stat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.Gravity;

import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.brisarex.dataurl.NetworkUtils;
import com.mx.brisarex.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The daily "app opened while online" statistic: reported at most once a day (day of the device
 * clock), with the channel, version, network type and the layout direction of the start screen.
 */
public class OpenOnlineStatTask implements Runnable {

    private static final String LOG_TAG = "OpenOnlineStatTask";
    private static final String PREFS_NAME = "open_online_stat";
    private static final String KEY_LAST_DAY = "last_day";
    public static final String EVENT = "open_online";

    private final Context context;
    private final Handler handler;
    private final int gravity;

    public OpenOnlineStatTask(Context context, Handler handler, int gravity) {
        // Keeps the application context when there is one, so the task does not hold an activity
        // context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.handler = handler;
        this.gravity = gravity;
    }

    private static String today() {
        // Locale.US keeps the stored day in ASCII digits on any device locale, so string equality
        // stays reliable.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    /** Whether today's statistic is still to be sent. */
    public static boolean shouldReport(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key gives null, which never equals today, so the first run reports.
        return !today().equals(prefs.getString(KEY_LAST_DAY, null));
    }

    @Override
    public void run() {
        // Offline runs leave the stored day unchanged, so a later online run the same day still
        // reports.
        if (!shouldReport(context) || !NetworkUtils.isNetworkAvailable()) {
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("channel", AppConfig.channelId);
        params.put("version", AppConfig.appVersion);
        params.put("network", NetworkUtils.getNetworkType());
        // True when gravity carries the relative flag, e.g. Gravity.START; Gravity.LEFT alone
        // gives false.
        params.put("rtl", String.valueOf((gravity & Gravity.RELATIVE_LAYOUT_DIRECTION) != 0));
        StatsReporter.report(EVENT, params);
        final String day = today();
        // Saved only after report returns, so if report throws, nothing is stored and a later run
        // tries again.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_LAST_DAY, day).apply();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.logInfo(LOG_TAG, "open online reported for " + day);
                }
            });
        }
    }
}
