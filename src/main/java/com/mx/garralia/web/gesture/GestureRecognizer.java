/*
 * The owner feeds this class one touch event at a time, and it returns whether that event was
 * consumed. A down starts a fresh track and is never consumed. Moves report scroll deltas and may
 * add strokes. Only an up that reports strokes is consumed.
 */
package com.mx.garralia.web.gesture;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Turns a one-finger track into strokes (U, D, L, R): a stroke counts once the finger has gone
 * far enough in one direction, a new stroke starts when the direction changes. When the finger is
 * lifted the strokes are reported as one gesture ("DR", "UL"...).
 */
public class GestureRecognizer {

    public interface GestureListener {
        void onGesture(String gestures);

        boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy);
    }

    /**
     * The stroke length in dp. The constructor turns it into pixels, for example 96 at a density
     * of 2.
     */
    private static final float STROKE_DP = 48f;

    private final GestureListener mListener;
    private final float mStrokeLength;
    private final StringBuilder mStrokes = new StringBuilder();
    private MotionEvent mDownEvent;
    private float mAnchorX;
    private float mAnchorY;
    private float mLastX;
    private float mLastY;
    private boolean mMultiTouch;

    public GestureRecognizer(Context context, GestureListener listener) {
        mListener = listener;
        mStrokeLength = STROKE_DP * context.getResources().getDisplayMetrics().density;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mStrokes.setLength(0);
                mMultiTouch = false;
                if (mDownEvent != null) {
                    mDownEvent.recycle();
                }
                // The event is copied because the caller's event may be reused after dispatch. The
                // copy is recycled on the next down or in reset.
                mDownEvent = MotionEvent.obtain(event);
                mAnchorX = mLastX = event.getX();
                mAnchorY = mLastY = event.getY();
                return false;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger spoils the whole track: moves are ignored and the up reports
                // nothing, until the next down clears the flag.
                mMultiTouch = true;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mMultiTouch || mDownEvent == null) {
                    return false;
                }
                float x = event.getX();
                float y = event.getY();
                // The deltas are last minus current, so they are positive when the finger moves
                // left or up. The listener's answer becomes this move's return value.
                boolean consumed = mListener.onScroll(mDownEvent, event, mLastX - x, mLastY - y);
                mLastX = x;
                mLastY = y;
                float dx = x - mAnchorX;
                float dy = y - mAnchorY;
                if (Math.abs(dx) >= mStrokeLength || Math.abs(dy) >= mStrokeLength) {
                    // The larger axis picks the direction, and ties go vertical. A repeat of the
                    // last stroke is not added, but the anchor moves either way. At 96 px per
                    // stroke, moving 100 down and then 110 right gives "DR", while 300 straight
                    // down gives only "D".
                    char stroke = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 'R' : 'L') : (dy > 0 ? 'D' : 'U');
                    if (mStrokes.length() == 0 || mStrokes.charAt(mStrokes.length() - 1) != stroke) {
                        mStrokes.append(stroke);
                    }
                    mAnchorX = x;
                    mAnchorY = y;
                }
                return consumed;
            case MotionEvent.ACTION_UP:
                boolean reported = false;
                if (!mMultiTouch && mStrokes.length() > 0) {
                    mListener.onGesture(mStrokes.toString());
                    reported = true;
                }
                reset();
                return reported;
            case MotionEvent.ACTION_CANCEL:
                reset();
                return false;
            default:
                return false;
        }
    }

    private void reset() {
        mStrokes.setLength(0);
        if (mDownEvent != null) {
            mDownEvent.recycle();
            mDownEvent = null;
        }
    }
}
