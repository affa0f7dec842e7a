package com.mx.brisarex.utils;

import android.os.SystemClock;

/**
 * Guard against repeated taps: a tap that comes within 500 ms of the last accepted one counts as a
 * fast click and is to be ignored by the caller.
 */
public class ClickUtils {

    private static final long MIN_CLICK_INTERVAL = 500;

    private static long sLastClickTime = -MIN_CLICK_INTERVAL;

    /**
     * True when called again within 500 ms of the last call that returned false. Only calls that
     * return false restart the interval.
     */
    public static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        if (now - sLastClickTime < MIN_CLICK_INTERVAL) {
            return true;
        }
        sLastClickTime = now;
        return false;
    }
}
