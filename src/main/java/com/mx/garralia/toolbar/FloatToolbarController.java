package com.mx.garralia.toolbar;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.mx.garralia.main.FloatToolbar;

import java.lang.ref.WeakReference;

/**
 * Shared state of the floating toolbars (home and web page): the size of the surface they draw
 * on and the finger while it drags from the toolbar's home button. Once the finger is high enough
 * the toolbar is shown and a guide line from the bottom edge to the finger is drawn. In landscape
 * (game mode) the toolbar keeps only a short strip without buttons.
 */
public class FloatToolbarController {
    private static final int GUIDE_COLOR = Color.argb(0x66, 0xff, 0xff, 0xff);
    private static final float GUIDE_WIDTH = 4f;
    private static final float GUIDE_DOT_RADIUS = 10f;

    private static FloatToolbarController sInstance;

    private WeakReference<FloatToolbar> mCurrent = new WeakReference<>(null);
    private WeakReference<FloatToolbar> mShown = new WeakReference<>(null);
    private int mWidth;
    private int mHeight;
    private boolean mTouching;
    private float mTouchX;
    private float mTouchY;

    public static synchronized FloatToolbarController getInstance() {
        if (sInstance == null) {
            sInstance = new FloatToolbarController();
        }
        return sInstance;
    }

    private FloatToolbarController() {
    }

    /**
     * The toolbar made last is the one in front.
     */
    public void register(FloatToolbar toolbar) {
        mCurrent = new WeakReference<>(toolbar);
    }

    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void moveTouch(float x, float y) {
        mTouching = true;
        mTouchX = x;
        mTouchY = y;
    }

    public void endTouch() {
        mTouching = false;
        FloatToolbar shown = mShown.get();
        mShown = new WeakReference<>(null);
        if (shown != null) {
            shown.postInvalidate();
        }
    }

    public boolean isGameMode() {
        return mWidth > 0 && mHeight > 0 && mWidth > mHeight;
    }

    /**
     * The toolbar's buttons are up for this drag.
     */
    public void show(FloatToolbar toolbar) {
        mShown = new WeakReference<>(toolbar);
        mCurrent = new WeakReference<>(toolbar);
    }

    public boolean isShown(FloatToolbar toolbar) {
        return toolbar != null && mShown.get() == toolbar;
    }

    /**
     * Draws the guide of a running drag; the paint is left as it was.
     */
    public void drawOn(Canvas canvas, Paint paint) {
        if (!mTouching || mShown.get() == null || mShown.get() != mCurrent.get()) {
            return;
        }
        int color = paint.getColor();
        Paint.Style style = paint.getStyle();
        float strokeWidth = paint.getStrokeWidth();
        paint.setColor(GUIDE_COLOR);
        paint.setStrokeWidth(GUIDE_WIDTH);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(mWidth / 2f, mHeight, mTouchX, mTouchY, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(mTouchX, mTouchY, GUIDE_DOT_RADIUS, paint);
        paint.setColor(color);
        paint.setStyle(style);
        paint.setStrokeWidth(strokeWidth);
    }
}
