/*
 * Moves the header and the content child together by one offset in pixels, so the header slides
 * down into view as the content slides down by the same amount. Touches are taken over only when
 * the content is at its top and the finger moves down past the touch slop. Each move then adds
 * half the finger's distance to the offset and picks the header state from it. On release that
 * state becomes a refresh, a return home or a snap back, all animated, and a refresh holds the
 * offset at the header height until a result is set and shown.
 */
package com.mx.garralia.widget.pulltorefresh;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Wraps a scrolling list (its child in the layout) and lets it be pulled down from the top. A
 * pull past the header height refreshes; a pull past twice that returns to the home page. The
 * refresh header stays until {@link #setRefreshSuccess()} or {@link #setRefreshError()}.
 */
public class MxRefreshLayout extends FrameLayout {
    /** Finger distance per pixel of movement. */
    private static final float DRAG_RATE = 0.5f;
    /**
     * How long the success or error text stays; the slide away then takes ANIMATION_TIME, so the
     * header is gone about 1050 ms after the result is set.
     */
    private static final long RESULT_SHOW_TIME = 800L;
    private static final long ANIMATION_TIME = 250L;

    private final MxPullToRefreshView mHeaderView;
    /**
     * 56 dp, for example 112 px at density 2: the offset that fully shows the header and the
     * refresh mark, while twice it (224 px) is the home mark.
     */
    private final int mHeaderHeight;
    private final int mTouchSlop;
    private MxPullToRefreshView.OnRefreshListener mListener;
    private float mDownY;
    private float mLastY;
    private boolean mDragging = false;
    private int mOffset = 0;
    private ValueAnimator mAnimator;

    public MxRefreshLayout(Context context) {
        this(context, null);
    }

    public MxRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHeaderHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56,
                getResources().getDisplayMetrics());
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mHeaderView = new MxPullToRefreshView(context);
        // Index 0 puts the header first among the children, and getContentView skips it, so the
        // content is still found as the last other child.
        addView(mHeaderView, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeaderHeight));
    }

    public void setRefreshingListener(MxPullToRefreshView.OnRefreshListener listener) {
        mListener = listener;
    }

    public void setRefreshSuccess() {
        finishRefresh(MxPullToRefreshView.STATE_SUCCESS);
    }

    public void setRefreshError() {
        finishRefresh(MxPullToRefreshView.STATE_ERROR);
    }

    private void finishRefresh(int state) {
        // Only a running refresh can be finished, so a second call, or a call with no refresh
        // running, does nothing.
        if (mHeaderView.getState() != MxPullToRefreshView.STATE_LOADING) {
            return;
        }
        mHeaderView.setState(state);
        // The delay keeps the result text on screen, and SUCCESS and ERROR keep isBusy true
        // meanwhile, so no new pull can start.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                animateOffsetTo(0);
            }
        }, RESULT_SHOW_TIME);
    }

    /** The pulled content: the last child that is not the header. */
    private View getContentView() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child != mHeaderView) {
                return child;
            }
        }
        return null;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Reapplies both translations after every layout, so a content child placed after a drag
        // still gets the current offset.
        applyOffset();
    }

    private void applyOffset() {
        // At offset 0 the header sits one full height above its place; at offset 112 with a 112 px
        // header it sits at 0, fully shown.
        mHeaderView.setTranslationY(mOffset - mHeaderHeight);
        View content = getContentView();
        if (content != null) {
            content.setTranslationY(mOffset);
        }
    }

    private boolean canContentScrollUp() {
        View content = getContentView();
        return content != null && ViewCompat.canScrollVertically(content, -1);
    }

    private boolean isBusy() {
        int state = mHeaderView.getState();
        // While busy, both touch methods refuse events, so a drag cannot start during a refresh,
        // while its result is shown, or during any animation.
        return state == MxPullToRefreshView.STATE_LOADING || state == MxPullToRefreshView.STATE_SUCCESS
                || state == MxPullToRefreshView.STATE_ERROR || (mAnimator != null && mAnimator.isRunning());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || isBusy() || canContentScrollUp()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mLastY = mDownY;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only downward movement from the down point counts. Setting mLastY here keeps the
                // slop distance out of the offset.
                if (ev.getY() - mDownY > mTouchSlop) {
                    mDragging = true;
                    mLastY = ev.getY();
                }
                break;
            default:
                mDragging = false;
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isBusy()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                mLastY = mDownY;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = (event.getY() - mLastY) * DRAG_RATE;
                mLastY = event.getY();
                // A 100 px finger move adds 50. The cast drops fractions, so offset 10 with dy 0.5
                // stays 10, and the max keeps a push back upward from going below 0.
                mOffset = Math.max(0, (int) (mOffset + dy));
                // With a 112 px header, an offset of 224 and up asks for home, 112 to 223 asks for
                // refresh, and anything lower is a plain pull. The larger mark is checked first.
                if (mOffset >= mHeaderHeight * 2) {
                    mHeaderView.setState(MxPullToRefreshView.STATE_RELEASE_TO_HOME);
                } else if (mOffset >= mHeaderHeight) {
                    mHeaderView.setState(MxPullToRefreshView.STATE_RELEASE_TO_REFRESH);
                } else {
                    mHeaderView.setState(MxPullToRefreshView.STATE_PULL);
                }
                applyOffset();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                onRelease();
                return true;
            default:
                return true;
        }
    }

    private void onRelease() {
        int state = mHeaderView.getState();
        if (state == MxPullToRefreshView.STATE_RELEASE_TO_HOME) {
            animateOffsetTo(0);
            if (mListener != null) {
                mListener.onReturnToHome();
            }
        } else if (state == MxPullToRefreshView.STATE_RELEASE_TO_REFRESH) {
            // LOADING is set before the animation starts, so isBusy blocks touches at once and
            // finishRefresh will accept the result.
            mHeaderView.setState(MxPullToRefreshView.STATE_LOADING);
            // Stopping at the header height keeps the spinner fully shown while the listener
            // works.
            animateOffsetTo(mHeaderHeight);
            if (mListener != null) {
                mListener.onProgressLoading();
            }
        } else {
            animateOffsetTo(0);
        }
    }

    private void animateOffsetTo(final int target) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofInt(mOffset, target);
        mAnimator.setDuration(ANIMATION_TIME);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mOffset = (Integer) animation.getAnimatedValue();
                applyOffset();
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only a return to 0 resets the header to PULL, which ends the busy state after a
                // result; the slide to the header height leaves LOADING in place.
                if (target == 0) {
                    mHeaderView.setState(MxPullToRefreshView.STATE_PULL);
                }
            }
        });
        mAnimator.start();
    }
}
