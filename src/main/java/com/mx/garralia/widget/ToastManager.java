package com.mx.garralia.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.mx.brisarex.utils.AppContext;

/**
 * Shows toasts from any thread. Only one toast from this manager is on screen at a time: a new
 * message replaces the one still showing.
 */
public class ToastManager {
    private static ToastManager sInstance;

    private final Context mContext;
    private final Handler mMainHandler;
    private Toast mCurrentToast;

    private ToastManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Called once from the Application; later calls keep the first instance.
     */
    public static synchronized void init(Context context) {
        if (sInstance == null) {
            sInstance = new ToastManager(context);
        }
    }

    /**
     * Falls back to the application context in processes that did not run init.
     */
    public static synchronized ToastManager getInstance() {
        if (sInstance == null) {
            sInstance = new ToastManager(AppContext.getAppContext());
        }
        return sInstance;
    }

    /**
     * Shows a string resource for the short duration.
     */
    public void show(int resId) {
        show(mContext.getString(resId));
    }

    /**
     * Shows a text for the short duration; an empty text shows nothing.
     */
    public void show(final CharSequence text) {
        if (text == null || text.length() == 0) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showNow(text, Toast.LENGTH_SHORT);
        } else {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showNow(text, Toast.LENGTH_SHORT);
                }
            });
        }
    }

    /**
     * Builds a toast for the caller to show; it replaces the current one when shown.
     */
    public Toast makeToast(CharSequence text, int duration) {
        cancelCurrent();
        mCurrentToast = Toast.makeText(mContext, text, duration);
        return mCurrentToast;
    }

    public Toast makeToast(int resId, int duration) {
        return makeToast(mContext.getString(resId), duration);
    }

    private void showNow(CharSequence text, int duration) {
        makeToast(text, duration).show();
    }

    private void cancelCurrent() {
        if (mCurrentToast != null) {
            mCurrentToast.cancel();
            mCurrentToast = null;
        }
    }
}
