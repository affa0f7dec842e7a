/*
 * Scroll view with duration-controlled smooth scrolling driven by its own Scroller, plus a switch
 * that makes it intercept all touches. The duration overloads start the Scroller and invalidate;
 * computeScroll then applies each step and asks for another frame until the Scroller finishes.
 */
package com.mx.garralia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;
import android.widget.Scroller;

public class SlowScrollView extends ScrollView {

    private Scroller scroller;

    public SlowScrollView(Context context) {
        super(context);
        scroller = new Scroller(context);
    }

    public SlowScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
    }

    public SlowScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scroller = new Scroller(context);
    }

    /**
     * Converts the absolute target into a delta from the current offset: at scroll y 100, target
     * 300 gives dy 200.
     */
    public void smoothScrollTo(int destX, int destY, int duration) {
        smoothScrollBy(destX - getScrollX(), destY - getScrollY(), duration);
    }

    public void smoothScrollBy(int dx, int dy, int duration) {
        scroller.startScroll(getScrollX(), getScrollY(), dx, dy, duration);
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
        super.computeScroll();
    }

    @Override
    public void fling(int velocityY) {
        super.fling(velocityY);
    }

    private boolean touchEnabled = true;

    public void setTouchEnable(boolean b) {
        touchEnabled = b;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When disabled, every gesture is taken from the children and goes to this view's own
        // onTouchEvent.
        if (touchEnabled) {
            return super.onInterceptTouchEvent(ev);
        } else {
            return true;
        }
    }
}
