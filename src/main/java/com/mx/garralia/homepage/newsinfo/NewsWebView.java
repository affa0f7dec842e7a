package com.mx.garralia.homepage.newsinfo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.mx.garralia.web.MxWebView;

/**
 * The article view of NewsDetailActivity. It remembers where the last touch went down, so that
 * the image context menu opens under the finger.
 */
public class NewsWebView extends MxWebView {

    private int mLastMotionX;
    private int mLastMotionY;

    public NewsWebView(Context context) {
        super(context);
    }

    public NewsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mLastMotionX = (int) event.getX();
            mLastMotionY = (int) event.getY();
        }
        return super.onTouchEvent(event);
    }

    /** X of the last touch-down, in this view's coordinates. */
    public int getLastMotionX() {
        return mLastMotionX;
    }

    /** Y of the last touch-down, in this view's coordinates. */
    public int getLastMotionY() {
        return mLastMotionY;
    }
}
