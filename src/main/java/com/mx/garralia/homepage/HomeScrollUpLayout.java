/*
 * Moves and slightly shrinks this layout as the home screen is pulled, driven by
 * PullScrollListener callbacks.
 */
package com.mx.garralia.homepage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class HomeScrollUpLayout extends LinearLayout implements PullScrollListener {

    public HomeScrollUpLayout(Context context) {
        super(context);
    }

    public HomeScrollUpLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onPull(int offset, int viewHeight) {
        // Translation follows the raw offset, but scale uses the fraction clamped to 0..1 and
        // shrinks by at most 5%. For example, offset 500 on a 1000 px view gives scale 0.975.
        setTranslationY(offset);
        float percent = (float) offset / (float) viewHeight;
        percent = percent < 0 ? 0 : percent;
        percent = percent > 1 ? 1f : percent;
        setScaleX(1 - percent * 0.05f);
        setScaleY(1 - percent * 0.05f);
    }

    @Override
    public void onStatusChanged(PullScrollListener.PullStatus status) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }
}
