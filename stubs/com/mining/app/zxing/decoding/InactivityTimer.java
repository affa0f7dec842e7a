/*
 * Stand-in for the inactivity timer of the vendored QR capture/decoding sample (not served by any
 * registry): closes the capture screen after five minutes without activity.
 */
package com.mining.app.zxing.decoding;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** Finishes an activity when {@link #onActivity()} has not been called for a while. */
public final class InactivityTimer {

    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mFinisher;
    private boolean mShutdown;

    public InactivityTimer(final Activity activity) {
        mFinisher = new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        };
        onActivity();
    }

    /** Restarts the countdown. */
    public void onActivity() {
        mHandler.removeCallbacks(mFinisher);
        if (!mShutdown) {
            mHandler.postDelayed(mFinisher, INACTIVITY_DELAY_MS);
        }
    }

    /** Cancels the countdown for good. */
    public void shutdown() {
        mShutdown = true;
        mHandler.removeCallbacks(mFinisher);
    }
}
