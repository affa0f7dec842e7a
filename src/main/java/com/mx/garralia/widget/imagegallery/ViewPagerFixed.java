package com.mx.garralia.widget.imagegallery;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager for zoomable pages: it survives the pointer-index errors that multi-touch zooming
 * causes in ViewPager, and its swiping can be locked.
 */
public class ViewPagerFixed extends ViewPager {
    private boolean mLockScroll = false;

    public ViewPagerFixed(Context context) {
        super(context);
    }

    public ViewPagerFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * While locked, swipes do not change the page.
     */
    public void setLockScroll(boolean lock) {
        mLockScroll = lock;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mLockScroll) {
            return false;
        }
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mLockScroll) {
            return false;
        }
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
