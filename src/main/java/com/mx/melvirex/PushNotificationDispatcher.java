/*
 * Turns pushed messages into on-screen output. Raw JSON is parsed into a PushMessage2 that always
 * carries a filter, and dispatchNotification acts only on NEWS messages. In the foreground a
 * matching message becomes a bus event when the app is running, or a system notification
 * otherwise. In the background it is broadcast to PushReceiver, which calls back into
 * handleNotificationIntent to filter and notify. Filtering compares the message with the region
 * and with the channel, account and idle days reported by PushManager's client.
 */
package com.mx.melvirex;

import static com.mx.melvirex.PushDefine.PUSH_CHANNEL;
import static com.mx.melvirex.PushDefine.PUSH_DOMAIN;
import static com.mx.melvirex.PushDefine.PUSH_ICON_URL;
import static com.mx.melvirex.PushDefine.PUSH_SUMMARY;
import static com.mx.melvirex.PushDefine.PUSH_TITLE;
import static com.mx.melvirex.PushDefine.PUSH_TYPE;
import static com.mx.melvirex.PushDefine.PUSH_UN_OPEN_APP_DAYS;
import static com.mx.melvirex.PushDefine.PUSH_URL;
import static com.mx.melvirex.PushDefine.PUSH_USER_ACCOUNT;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.mx.brisarex.bus.MxBusProvider;
import com.mx.garralia.core.ForegroundActivityTracker;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.BitmapUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.melvirex.PushMessage2.PushFilter;
import com.mx.melvirex.utils.AppStateUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

public class PushNotificationDispatcher {

    private static final String TAG = "PushNotificationDispatcher";

    /**
     * Seeded from the current time in seconds and incremented once per notification, so each
     * notification in a process gets a new id; the same id is used as its PendingIntent request
     * code.
     */
    private static final AtomicInteger sNotificationId =
        new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    public static void dispatchRawMessage(Context context, String rawMessage) {

        // A string that is not a JSON object yields null and the message is dropped.
        PushMessage2 message = parseMessage(rawMessage);
        if (message != null) {
            dispatchNotification(context, message);
        }
    }

    /**
     * The context falls back to the tracked foreground activity, then the application context;
     * with none the message is dropped.
     */
    public static void dispatchNotification(Context context, PushMessage2 pushMessage) {
        Logger.logInfo(TAG, "dispatchNotification: 1");
        if (context == null) {
            Logger.logInfo(TAG, "dispatchNotification: 2");
            context = ForegroundActivityTracker.getInstance().getActivity();
        }
        if (context == null) {
            Logger.logInfo(TAG, "dispatchNotification: 3");
            context = AppContext.getAppContext();
        }
        Logger.logInfo(TAG, "dispatchNotification: 4");
        if (context == null) {
            return;
        }
        Logger.logInfo(TAG, "dispatchNotification: 5");
        // Both branches ignore non-NEWS types and broadcast in the background; they differ only in
        // the foreground, where a running app gets a bus event and otherwise a system notification
        // is shown.
        boolean appRunning = BitmapUtils.isAppRunning(context, context.getPackageName());
        if (appRunning) {
            Logger.logInfo(TAG, "dispatchNotification: 6");
            if (pushMessage.type == PushDefine.NEWS) {
                Logger.logInfo(TAG, "dispatchNotification: 7");
                if (AppStateUtils.isAppForeground(context)) {
                    Logger.logInfo(TAG, "dispatchNotification: 8");
                    if (matchesFilter(context, pushMessage.filter)) {
                        Logger.logInfo(TAG, "dispatchNotification: 9");
                        MxBusProvider.getInstance().post(new PushMessage(1, pushMessage));
                    }
                } else {
                    Logger.logInfo(TAG, "dispatchNotification: 10");
                    // All fields travel as extras; PushReceiver routes this action to
                    // handleNotificationIntent, which filters and then notifies.
                    Intent intent = buildReceiverIntent(context, pushMessage, PushDefine.ACTION_PUSH_NOTIFICATION);
                    context.sendBroadcast(intent);
                }
            }
        } else {
            Logger.logInfo(TAG, "dispatchNotification: 11");
            if (pushMessage.type == PushDefine.NEWS) {
                Logger.logInfo(TAG, "dispatchNotification: 12");
                if (AppStateUtils.isAppForeground(context)) {
                    Logger.logInfo(TAG, "dispatchNotification: 13");
                    if (matchesFilter(context, pushMessage.filter)) {
                        showNotification(context, pushMessage);
                    }
                } else {
                    Logger.logInfo(TAG, "dispatchNotification: 14");
                    Intent intent = buildReceiverIntent(context, pushMessage, PushDefine.ACTION_PUSH_NOTIFICATION);
                    context.sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * Used for ACTION_PUSH_INTERNAL broadcasts: rebuilds the message from extras and posts it on
     * the bus if the filter matches.
     */
    public static void dispatchIntent(Context context, Intent intent) {
        PushMessage2 message = parseIntent(intent);
        postMessageEvent(context, message);
    }

    public static void postMessageEvent(Context context, PushMessage2 pushMessage) {
        if (matchesFilter(context, pushMessage.filter)) {
            MxBusProvider.getInstance().post(new PushMessage(1, pushMessage));
        }
    }

    /**
     * The filter is evaluated when the broadcast arrives, so it uses the client state at that
     * moment.
     */
    public static void handleNotificationIntent(Context context, Intent intent) {
        PushMessage2 message = parseIntent(intent);
        if (matchesFilter(context, message.filter)) {
            showNotification(context, message);
        }
    }

    private static void showNotification(Context context, PushMessage2 pushMessage) {
        buildNotification(context, pushMessage);
    }

    private static void buildNotification(Context context, PushMessage2 pushMessage) {
        int notificationId = sNotificationId.incrementAndGet();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.push_notification_default_icon);
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setContentTitle(pushMessage.title);
        builder.setContentText(pushMessage.summary);

        Intent intent = new Intent();
        // Tapping opens the browser activity by class name with the url under the same url key
        // used for extras; auto-cancel removes the notification after the tap.
        intent.setClassName(context, "com.mx.garralia.MxBrowserActivity");
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(PUSH_URL, pushMessage.url);
        // A distinct request code per notification keeps each PendingIntent separate, so a later
        // notification does not reuse an earlier one carrying the old url; FLAG_ONE_SHOT lets it
        // fire once.
        PendingIntent pendingIntent = PendingIntent
            .getActivity(context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT);

        builder.setContentIntent(pendingIntent);

        Notification notification = builder.build();
        NotificationManager nfm = (NotificationManager) context
            .getSystemService(Context.NOTIFICATION_SERVICE);
        nfm.notify(notificationId, notification);
    }

    /**
     * Precondition: filter must be non-null whenever a client exists. With no client every message
     * passes. The checks are domain against region, then channel, account and idle days; the first
     * two always run, the last two only while the result is still true.
     */
    public static boolean matchesFilter(Context context, PushFilter filter) {
        AppStateUtils.isAppForeground(context);
        PushClient client = PushManager.getInstance().getClient();
        boolean should = true;
        if (client != null) {

            // This writes cn into the caller's filter object, not a copy.
            if (TextUtils.isEmpty(filter.domain)) {
                // Domain not filled in push is for cn henceforth
                filter.domain = "cn";
            }
            // Example: empty domain becomes cn; on an en locale the region is com, so the message
            // fails.
            String countryDomain = getRegionCode(context);
            should = filter.domain.equals(countryDomain);

            if (!TextUtils.isEmpty(filter.channel)) {
                String channelId = client.getChannelId();
                Logger.logInfo(TAG, "channelId: " + channelId);
                // A channel mismatch forces false regardless of the domain result.
                if (!filter.channel.equals(channelId)) {
                    should = false;
                }
            }

            if (should && !TextUtils.isEmpty(filter.userAccount)) {
                String userName = client.getUserAccount();
                should = filter.userAccount.equals(userName);
            }

            // Example: filter 7 days, client reports 10 gives true; client reports 3 gives false.
            if (should && filter.unOpenAppDays > 0) {
                return client.getUnOpenAppDays() >= filter.unOpenAppDays;
            }
        }
        return should;
    }

    /**
     * Each field is read in its own try, so a missing or unconvertible field only keeps its
     * default (0 or null) and logs the exception. Example: {"type":1,"title":"Hi"} gives a NEWS
     * message titled Hi with null summary, urls, domain, channel and account, and unOpenAppDays 0.
     */
    public static PushMessage2 parseMessage(String message) {

        JSONObject json = null;
        try {
            json = new JSONObject(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PushMessage2 pushMessage = null;

        if (json != null) {
            int type = 0;
            try {
                type = json.getInt(PUSH_TYPE);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            String title = null;
            try {
                title = json.getString(PUSH_TITLE);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            String summary = null;
            try {
                summary = json.getString(PUSH_SUMMARY);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            String iconUrl = null;
            try {
                iconUrl = json.getString(PUSH_ICON_URL);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            String url = null;
            try {
                url = json.getString(PUSH_URL);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            String domain = null;
            try {
                domain = json.getString(PUSH_DOMAIN);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            int unOpenAppDays = 0;
            try {
                unOpenAppDays = json.getInt(PUSH_UN_OPEN_APP_DAYS);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String channel = null;
            try {
                channel = json.getString(PUSH_CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String userAccount = null;
            try {
                userAccount = json.getString(PUSH_USER_ACCOUNT);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A filter is always attached, even when none of the filter keys were present, so
            // matchesFilter receives a non-null one.
            pushMessage = new PushMessage2(type, title, summary, iconUrl, url);
            PushFilter pushFilter = new PushFilter();
            pushFilter.setDomain(domain);
            pushFilter.setUnOpenAppDays(unOpenAppDays);
            pushFilter.setChannel(channel);
            pushFilter.setUserAccount(userAccount);
            pushMessage.setFilter(pushFilter);
        }
        return pushMessage;
    }

    /**
     * Explicit target PushReceiver; filter extras are added only when a filter exists, and
     * parseIntent reads them back under the same keys.
     */
    private static Intent buildReceiverIntent(Context context, PushMessage2 pushMessage, String action) {
        Intent intent = new Intent(context, PushReceiver.class);
        intent.setAction(action);
        intent.putExtra(PUSH_TYPE, pushMessage.type);
        intent.putExtra(PUSH_TITLE, pushMessage.title);
        intent.putExtra(PUSH_SUMMARY, pushMessage.summary);
        intent.putExtra(PUSH_URL, pushMessage.url);
        intent.putExtra(PUSH_ICON_URL, pushMessage.iconUrl);
        if (pushMessage.filter != null) {
            intent.putExtra(PUSH_DOMAIN, pushMessage.filter.domain);
            intent.putExtra(PUSH_CHANNEL, pushMessage.filter.channel);
            intent.putExtra(PUSH_USER_ACCOUNT, pushMessage.filter.userAccount);
            intent.putExtra(PUSH_UN_OPEN_APP_DAYS, pushMessage.filter.unOpenAppDays);
        }
        return intent;
    }

    /**
     * Inverse of buildReceiverIntent: missing int extras become 0 and missing strings null;
     * timestamp is not carried and stays 0. A filter is always created.
     */
    private static PushMessage2 parseIntent(Intent intent) {
        PushMessage2 message = new PushMessage2();
        message.type = intent.getIntExtra(PUSH_TYPE, 0);
        message.title = intent.getStringExtra(PUSH_TITLE);
        message.summary = intent.getStringExtra(PUSH_SUMMARY);
        message.url = intent.getStringExtra(PUSH_URL);
        message.iconUrl = intent.getStringExtra(PUSH_ICON_URL);

        PushFilter filter = new PushFilter();
        filter.setChannel(intent.getStringExtra(PUSH_CHANNEL));
        filter.setUserAccount(intent.getStringExtra(PUSH_USER_ACCOUNT));
        filter.setUnOpenAppDays(intent.getIntExtra(PUSH_UN_OPEN_APP_DAYS, 0));
        filter.domain = intent.getStringExtra(PUSH_DOMAIN);

        message.filter = filter;
        return message;
    }

    private static String getRegionCode(Context context) {
        String lang = context.getResources().getConfiguration().locale.getLanguage();

        // Any language code containing zh maps to cn, all others to com; e.g. zh gives cn, en
        // gives com.
        return lang.contains("zh") ? "cn" : "com";
    }

}
