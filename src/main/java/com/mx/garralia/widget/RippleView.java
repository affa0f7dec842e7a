/*
 * Wraps child views and paints a fading, growing circle over them after a tap. dispatchTouchEvent
 * watches every touch with a GestureDetector, and startRipple fixes the centre, a radius that
 * reaches the farthest corner, and the start time. dispatchDraw draws one frame per call and
 * reschedules itself every 10 ms until the duration has passed, then clears mAnimating and
 * notifies the listener. A tap while a ripple is running is ignored.
 */
package com.mx.garralia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.mx.garralia.R;

/**
 * Layout that draws a growing circle from the tap point when tapped. The listener is told once
 * the ripple has finished, so the user sees the feedback before the action runs.
 */
public class RippleView extends RelativeLayout {
    private static final int DEFAULT_DURATION = 250;
    private static final int DEFAULT_COLOR = 0x22000000;
    private static final int FRAME_DELAY = 10;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GestureDetector mGestureDetector;
    private int mDuration = DEFAULT_DURATION;
    private float mCenterX;
    private float mCenterY;
    private float mMaxRadius;
    private long mStartTime;
    private boolean mAnimating = false;
    private RippleCompleteListener mListener;

    /**
     * Posted after each drawn frame; the invalidate it causes brings dispatchDraw back to draw the
     * next frame.
     */
    private final Runnable mFrame = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };

    public RippleView(Context context) {
        super(context);
        setup(context);
    }

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
        readRippleAttributes(context, attrs);
    }

    public RippleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
        readRippleAttributes(context, attrs);
    }

    private void setup(Context context) {
        setWillNotDraw(false);
        setClickable(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(DEFAULT_COLOR);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    /**
     * Hook for subclasses that read their own attributes first; this part reads the ripple ones.
     */
    protected void initAttributes(Context context, AttributeSet attrs) {
        readRippleAttributes(context, attrs);
    }

    /**
     * Reads the ripple colour (index 0) and duration in ms (index 1) of R.styleable.RippleView.
     */
    private void readRippleAttributes(Context context, AttributeSet attrs) {
        // With no XML attributes, the colour and duration set in setup stay.
        if (attrs == null) {
            return;
        }
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RippleView);
        mPaint.setColor(ta.getColor(0, DEFAULT_COLOR));
        mDuration = ta.getInteger(1, DEFAULT_DURATION);
        ta.recycle();
    }

    public void setOnRippleCompleteListener(RippleCompleteListener listener) {
        mListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Seen here so that taps a child handles itself still get the ripple.
        if (isEnabled() && mGestureDetector.onTouchEvent(event) && !mAnimating) {
            startRipple(event.getX(), event.getY());
        }
        return super.dispatchTouchEvent(event);
    }

    private void startRipple(float x, float y) {
        mCenterX = x;
        mCenterY = y;
        // Picks the farther edge on each axis so the final circle reaches the farthest corner; a
        // 200x100 view tapped at (50, 30) gives dx 150, dy 70 and a radius of about 165.5.
        float dx = Math.max(x, getWidth() - x);
        float dy = Math.max(y, getHeight() - y);
        mMaxRadius = (float) Math.sqrt(dx * dx + dy * dy);
        mStartTime = SystemClock.uptimeMillis();
        mAnimating = true;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!mAnimating) {
            return;
        }
        long elapsed = SystemClock.uptimeMillis() - mStartTime;
        // Checked before the division below, so a duration of 0 from the attributes ends the
        // ripple on its first frame without dividing by zero.
        if (elapsed >= mDuration) {
            mAnimating = false;
            if (mListener != null) {
                mListener.onComplete(this);
            }
            return;
        }
        float fraction = (float) elapsed / mDuration;
        int baseAlpha = mPaint.getAlpha();
        // Fades to half the base alpha over the run: at the halfway point a base of 0x22 (34)
        // gives 34 × 0.75, truncated to 25; the base is restored right after so the next frame
        // scales from the same value.
        mPaint.setAlpha((int) (baseAlpha * (1f - fraction * 0.5f)));
        canvas.drawCircle(mCenterX, mCenterY, mMaxRadius * fraction, mPaint);
        mPaint.setAlpha(baseAlpha);
        postDelayed(mFrame, FRAME_DELAY);
    }

    public interface RippleCompleteListener {
        void onComplete(RippleView rippleView);
    }
}
