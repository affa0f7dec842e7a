/*
 * Listens for the system's close-system-dialogs broadcast and turns its reason extra into Home-key
 * callbacks. startWatch registers a private receiver on the given context with a filter for that
 * one action, and stopWatch unregisters it. The mReceiver field is the watching flag shared by
 * both methods. The receiver reads mListener afresh on each broadcast, so the listener may be set
 * or replaced before or after watching starts.
 */
package com.mx.brisarex.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Reports presses of the Home key (and its long press / the recent-apps key) while watching,
 * through the system's close-system-dialogs broadcast.
 */
public class HomeWatcher {

    private static final String TAG = "HomeWatcher";

    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";

    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

    private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";

    public interface OnHomePressedListener {
        void onHomePressed();

        void onHomeLongPressed();
    }

    private final Context mContext;

    private final IntentFilter mFilter;

    private OnHomePressedListener mListener;

    /**
     * Null while not registered; it also keeps the registered instance, because unregisterReceiver
     * needs that same object.
     */
    private InnerReceiver mReceiver;

    public HomeWatcher(Context context) {
        mContext = context;
        mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    public void setOnHomePressedListener(OnHomePressedListener listener) {
        mListener = listener;
    }

    /**
     * Starts listening; a second call while watching changes nothing.
     */
    public void startWatch() {
        if (mReceiver == null) {
            mReceiver = new InnerReceiver();
            mContext.registerReceiver(mReceiver, mFilter);
        }
    }

    /**
     * Stops listening; does nothing when not watching.
     */
    public void stopWatch() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            // Cleared only after unregistering, so a later startWatch registers a fresh receiver.
            mReceiver = null;
        }
    }

    private class InnerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
                return;
            }
            String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
            // A broadcast without a reason, or one that arrives while no listener is set, is
            // dropped without logging.
            if (reason == null || mListener == null) {
                return;
            }
            Logger.logDebug(TAG, "reason=" + reason);
            // Any reason other than these two strings is logged above but reported to nobody.
            if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
                mListener.onHomePressed();
            } else if (SYSTEM_DIALOG_REASON_RECENT_APPS.equals(reason)) {
                // The recent-apps reason is reported as a long press of Home.
                mListener.onHomeLongPressed();
            }
        }
    }
}
