/*
 * Receives the dispatcher's broadcasts and routes by action: internal pushes go to dispatchIntent,
 * notification pushes to handleNotificationIntent, and any other action is only logged.
 */
package com.mx.melvirex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mx.brisarex.utils.Logger;

public class PushReceiver extends BroadcastReceiver {
    private static final String LOGTAG = "PushReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logInfo(LOGTAG, "onReceive: " + intent.getAction());
        String action = intent.getAction();
        if (PushDefine.ACTION_PUSH_INTERNAL.equals(action)) {
            PushNotificationDispatcher.dispatchIntent(context, intent);
        } else if (PushDefine.ACTION_PUSH_NOTIFICATION.equals(action)) {
            PushNotificationDispatcher.handleNotificationIntent(context, intent);
        }
    }
}
