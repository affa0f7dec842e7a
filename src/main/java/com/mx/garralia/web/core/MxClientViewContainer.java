/*
 * Sits between touch dispatch and the shown client view. An event that the touch listener consumes
 * stops here and never reaches the page; any other event is tracked for drags and then dispatched
 * to the children as usual.
 */
package com.mx.garralia.web.core;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The frame that holds the current client view. It watches vertical drags over the page without
 * taking them (the page still scrolls) and reports them to the callback, and passes every touch to
 * the touch listener first (gestures).
 */
public class MxClientViewContainer extends FrameLayout implements ClientViewConfig {

    /**
     * Vertical drags over the page: deltaX is the distance moved since the last report, positive
     * downwards.
     */
    public interface Callback {
        void onBeginDrag();

        void onDrag(float deltaX);

        void onEndDrag();
    }

    public interface TouchListener {
        boolean onTouchEvent(MotionEvent event);
    }

    private Callback mCallback;
    private TouchListener mTouchListener;
    /**
     * The distance in pixels a finger must move from the down point before a drag begins. It comes
     * from the platform's scaled touch slop, so it follows screen density.
     */
    private final int mTouchSlop;
    private float mLastY;
    private float mDownY;
    private boolean mDragging;

    public MxClientViewContainer(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public ViewGroup getView() {
        return this;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void setTouchListener(TouchListener listener) {
        mTouchListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mTouchListener != null && mTouchListener.onTouchEvent(ev)) {
            // Up and cancel are still tracked when the listener takes them, so a drag that began
            // earlier still gets its onEndDrag. Moves the listener takes are not tracked, so
            // mLastY keeps its older value.
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                trackDrag(ev);
            }
            return true;
        }
        trackDrag(ev);
        return super.dispatchTouchEvent(ev);
    }

    private void trackDrag(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mLastY = mDownY;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float y = ev.getY();
                // Crossing the slop only starts the drag and resets mLastY, so the slop distance
                // itself is never reported. With a slop of 24 and a down at y 100, a move to 130
                // calls onBeginDrag, and a move to 140 then reports 10.
                if (!mDragging && Math.abs(y - mDownY) > mTouchSlop) {
                    mDragging = true;
                    mLastY = y;
                    if (mCallback != null) {
                        mCallback.onBeginDrag();
                    }
                } else if (mDragging) {
                    float delta = y - mLastY;
                    mLastY = y;
                    if (mCallback != null && delta != 0) {
                        mCallback.onDrag(delta);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging && mCallback != null) {
                    mCallback.onEndDrag();
                }
                mDragging = false;
                break;
            default:
                break;
        }
    }
}
