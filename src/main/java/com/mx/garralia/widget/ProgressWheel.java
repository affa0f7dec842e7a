/*
 * Draws a grey full-circle rim and a 270-degree coloured arc inside a square centred in the padded
 * area. onSizeChanged fixes that square, and each onDraw advances the angle by the time since the
 * last frame and schedules the next frame while the view is shown.
 */
package com.mx.garralia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.mx.garralia.R;

/**
 * Indeterminate spinner: an arc that turns while the view is visible.
 */
public class ProgressWheel extends View {
    /** Degrees per second. */
    private static final float SPEED = 270f;
    private static final float ARC_LENGTH = 270f;

    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private long mLastFrame = 0;
    private float mAngle = 0;

    public ProgressWheel(Context context) {
        super(context);
        init();
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                getResources().getDisplayMetrics());
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeWidth(width);
        mBarPaint.setStrokeCap(Paint.Cap.ROUND);
        mBarPaint.setColor(getResources().getColor(R.color.common_main));
        mRimPaint.setStyle(Paint.Style.STROKE);
        mRimPaint.setStrokeWidth(width);
        mRimPaint.setColor(getResources().getColor(R.color.common_divider_bg));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Insets the square by one stroke width so the 2 dp stroke, which is centred on the path,
        // stays inside the view.
        float inset = mBarPaint.getStrokeWidth();
        float size = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
        // For w=100, h=60 and no padding, size is 60, left is 20 and top is 0, which centres the
        // square horizontally.
        float left = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom() - size) / 2f;
        mBounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The clock restarts so the arc does not jump after being hidden.
        mLastFrame = 0;
        if (visibility == VISIBLE) {
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long now = SystemClock.uptimeMillis();
        // Zero marks a restart, so the first frame after creation or a visibility change draws
        // without advancing; otherwise 16 ms at 270 degrees per second adds 4.32 degrees.
        if (mLastFrame != 0) {
            mAngle = (mAngle + SPEED * (now - mLastFrame) / 1000f) % 360f;
        }
        mLastFrame = now;
        canvas.drawArc(mBounds, 0, 360, false, mRimPaint);
        // drawArc measures angles from 3 o'clock, so the -90 offset makes angle 0 start at 12
        // o'clock.
        canvas.drawArc(mBounds, mAngle - 90, ARC_LENGTH, false, mBarPaint);
        // The frame loop stops once the view or an ancestor is hidden; onVisibilityChanged
        // restarts it when the view becomes visible again.
        if (isShown()) {
            postInvalidateOnAnimation();
        }
    }
}
