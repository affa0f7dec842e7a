package com.mx.garralia.widget.masklayout;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Row that slides its surface (the last child) to the left to reveal the actions under it (the
 * first child), which sit at the right edge.
 */
public class MaskLayout extends FrameLayout {
    public static final int STATUS_CLOSE = 0;
    public static final int STATUS_MIDDLE = 1;
    public static final int STATUS_OPEN = 2;

    private final ViewDragHelper mDragHelper;
    private final List<MaskLayoutListener> mListeners = new ArrayList<>();
    private final int mTouchSlop;
    private int mStatus = STATUS_CLOSE;
    /** Surface offset to restore after a layout pass. */
    private boolean mOpenAfterLayout = false;
    private float mDownX;
    private float mDownY;

    public MaskLayout(Context context) {
        this(context, null);
    }

    public MaskLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaskLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDragHelper = ViewDragHelper.create(this, 1.0f, new DragCallback());
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addMaskListener(MaskLayoutListener listener) {
        mListeners.add(listener);
    }

    private View getSurfaceView() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private View getBottomView() {
        return getChildCount() > 1 ? getChildAt(0) : null;
    }

    private int getDragDistance() {
        View bottom = getBottomView();
        return bottom != null ? bottom.getMeasuredWidth() : 0;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View bottomView = getBottomView();
        if (bottomView != null) {
            int width = getWidth();
            bottomView.layout(width - bottomView.getMeasuredWidth(), bottomView.getTop(), width,
                    bottomView.getBottom());
        }
        View surface = getSurfaceView();
        if (surface != null && bottomView != null && (mOpenAfterLayout || mStatus == STATUS_OPEN)) {
            int offset = -getDragDistance();
            surface.layout(offset, surface.getTop(), offset + surface.getMeasuredWidth(), surface.getBottom());
            mOpenAfterLayout = false;
        }
    }

    /**
     * Reveals the actions, animated or at once.
     */
    public void open(boolean smooth) {
        View surface = getSurfaceView();
        if (surface == null || getBottomView() == null) {
            return;
        }
        int target = -getDragDistance();
        if (getWidth() == 0) {
            mOpenAfterLayout = true;
            setStatus(STATUS_OPEN);
            return;
        }
        if (smooth) {
            if (mDragHelper.smoothSlideViewTo(surface, target, surface.getTop())) {
                ViewCompat.postInvalidateOnAnimation(this);
            }
        } else {
            surface.offsetLeftAndRight(target - surface.getLeft());
            setStatus(STATUS_OPEN);
        }
    }

    /**
     * Covers the actions again, animated or at once.
     */
    public void close(boolean smooth) {
        mOpenAfterLayout = false;
        View surface = getSurfaceView();
        if (surface == null) {
            return;
        }
        if (smooth && getWidth() != 0) {
            if (mDragHelper.smoothSlideViewTo(surface, 0, surface.getTop())) {
                ViewCompat.postInvalidateOnAnimation(this);
            }
        } else {
            mDragHelper.abort();
            surface.offsetLeftAndRight(-surface.getLeft());
            setStatus(STATUS_CLOSE);
        }
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - mDownX);
                float dy = Math.abs(ev.getY() - mDownY);
                // A horizontal drag belongs to this row, not to the scrolling list around it.
                if (dx > mTouchSlop && dx > dy && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            default:
                break;
        }
        return mDragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mDragHelper.processTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(false);
            }
        }
        return true;
    }

    private void setStatus(int status) {
        int previous = mStatus;
        if (previous == status) {
            return;
        }
        mStatus = status;
        for (MaskLayoutListener listener : new ArrayList<>(mListeners)) {
            if (status == STATUS_MIDDLE) {
                if (previous == STATUS_CLOSE) {
                    listener.onStartOpen(this);
                } else {
                    listener.onStartClose(this);
                }
            } else if (status == STATUS_OPEN) {
                listener.onOpen(this);
            } else {
                listener.onClose(this);
            }
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == getSurfaceView() && getBottomView() != null;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return Math.max(-getDragDistance(), Math.min(0, left));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return child.getTop();
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return getDragDistance();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            int distance = getDragDistance();
            if (left == 0) {
                setStatus(STATUS_CLOSE);
            } else if (left == -distance) {
                setStatus(STATUS_OPEN);
            } else {
                setStatus(STATUS_MIDDLE);
            }
            for (MaskLayoutListener listener : new ArrayList<>(mListeners)) {
                listener.onUpdate(MaskLayout.this, left, top);
            }
            invalidate();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            for (MaskLayoutListener listener : new ArrayList<>(mListeners)) {
                listener.onHandRelease(MaskLayout.this, xvel, yvel);
            }
            int distance = getDragDistance();
            boolean open;
            if (xvel < -mDragHelper.getMinVelocity()) {
                open = true;
            } else if (xvel > mDragHelper.getMinVelocity()) {
                open = false;
            } else {
                open = releasedChild.getLeft() < -distance / 2;
            }
            mDragHelper.settleCapturedViewAt(open ? -distance : 0, releasedChild.getTop());
            ViewCompat.postInvalidateOnAnimation(MaskLayout.this);
        }
    }

    /**
     * Told as the surface moves: when it leaves the closed or open position, when it reaches one,
     * every offset in between, and when the finger lets go.
     */
    public interface MaskLayoutListener {
        void onStartOpen(MaskLayout maskLayout);

        void onOpen(MaskLayout maskLayout);

        void onStartClose(MaskLayout maskLayout);

        void onClose(MaskLayout maskLayout);

        void onUpdate(MaskLayout maskLayout, int leftOffset, int topOffset);

        void onHandRelease(MaskLayout maskLayout, float xvel, float yvel);
    }
}
