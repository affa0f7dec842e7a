package com.mx.melvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push: a raw news message handed to the dispatcher ends up as a system notification whose tap
 * opens the message's URL in MxBrowserActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    @Test
    public void rawNewsMessageBecomesNotificationOpeningItsUrl() {
        Context context = RuntimeEnvironment.getApplication();
        String raw = "{\"type\":1,\"title\":\"Morning news\",\"summary\":\"Today's headlines\","
                + "\"iconUrl\":\"\",\"url\":\"http://news.example/today\",\"domain\":\"com\","
                + "\"unOpenAppDays\":0,\"channel\":\"\",\"userAccount\":\"\"}";

        PushNotificationDispatcher.dispatchRawMessage(context, raw);
        shadowOf(Looper.getMainLooper()).idle();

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
