/*
 * Spins one view at a time with an endless rotation, keeping only a weak reference to it so
 * stopAnimation can later clear the animation without keeping the view alive.
 */
package com.mx.garralia.note.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import java.lang.ref.WeakReference;

/**
 * Turns the sync button of the notes toolbar while a note sync runs.
 */
public class NoteSyncIconHelper {
    private static NoteSyncIconHelper sInstance;
    private WeakReference<View> viewRef;

    public static synchronized NoteSyncIconHelper getInstance() {
        if (sInstance == null) {
            sInstance = new NoteSyncIconHelper();
        }
        return sInstance;
    }

    public void startAnimation(View view) {
        // Stopping first means a second start on another view leaves no earlier view spinning.
        stopAnimation();
        if (view == null) {
            return;
        }
        // The pivot sits at half the view's width and height, with one full turn per 1000 ms,
        // linear so the speed stays even.
        RotateAnimation rotate = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        view.startAnimation(rotate);
        viewRef = new WeakReference<View>(view);
    }

    public void stopAnimation() {
        View view = viewRef != null ? viewRef.get() : null;
        if (view != null) {
            view.clearAnimation();
        }
        viewRef = null;
    }
}
