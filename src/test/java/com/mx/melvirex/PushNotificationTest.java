package com.mx.melvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push: a raw news message handed to the dispatcher, or delivered through the vendor client while
 * the browser runs in the background, ends up as a system notification whose tap opens the
 * message's URL in MxBrowserActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    private static final String RAW = "{\"type\":1,\"title\":\"Morning news\",\"summary\":\"Today's headlines\","
            + "\"iconUrl\":\"\",\"url\":\"http://news.example/today\",\"domain\":\"com\","
            + "\"unOpenAppDays\":0,\"channel\":\"\",\"userAccount\":\"\"}";

    @Test
    public void rawNewsMessageBecomesNotificationOpeningItsUrl() {
        Context context = RuntimeEnvironment.getApplication();
        PushNotificationDispatcher.dispatchRawMessage(context, RAW);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotificationOpens(context);
    }

    @Test
    public void messageForBrowserInBackgroundBecomesNotification() {
        Context context = RuntimeEnvironment.getApplication();
        // The browser's task stays while its process is no longer in front (the user pressed Home).
        ActivityManager activities = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(context, "com.mx.garralia.MxBrowserActivity");
        shadowOf(activities).setTasks(Collections.singletonList(task));
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                context.getPackageName(), android.os.Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(activities).setProcesses(Collections.singletonList(process));
        // The manifest's receiver, as the system knows it (Robolectric registers none from a resource APK).
        context.registerReceiver(new PushReceiver(), new IntentFilter(), Context.RECEIVER_NOT_EXPORTED);

        ((VendorPushClient) PushManager.getInstance().getClient()).deliver(context, RAW);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotificationOpens(context);
    }

    private static void assertNotificationOpens(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals("Morning news", shadowOf(notification).getContentTitle().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertNotNull(open.getComponent());
        assertEquals("com.mx.garralia.MxBrowserActivity", open.getComponent().getClassName());
        assertEquals("http://news.example/today", open.getStringExtra("url"));
    }
}
