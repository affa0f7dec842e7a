/*
 * FrameLayout that limits its own size to maxWidth and maxHeight, read in pixels from XML or set
 * in code. The limit applies only when the parent gives an EXACTLY spec larger than the cap; that
 * spec is then replaced by an exact spec of the cap before normal measuring. AT_MOST and
 * UNSPECIFIED specs pass through unchanged, and a cap of 0 or less means no limit.
 */
package com.mx.garralia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.mx.garralia.R;
import com.mx.brisarex.utils.Logger;

public class BoundaryFrame extends FrameLayout {
    private static final String TAG = "BoundaryFrame";

    private int maxWidth;
    private int maxHeight;

    public BoundaryFrame(Context context) {
        this(context, null);
    }

    public BoundaryFrame(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BoundaryFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.BoundaryFrame, defStyle, 0);
        // Each attribute is read in its own try, so a failure on one leaves that cap at 0 (off)
        // and still reads the other.
        try {
            // getDimension converts to pixels; the cast to int truncates the fraction.
            float maxWidth = ta.getDimension(0, 0.0f);
            Logger.logInfo(TAG, "parse from xml maxWidth = " + maxWidth);
            setMaxWidth((int)maxWidth);
        } catch (Exception e) {
        }
        try {
            float maxHeight = ta.getDimension(1, 0.0f);
            Logger.logInfo(TAG, "parse from xml maxWidth = " + maxHeight);
            setMaxHeight((int)maxHeight);
        } catch (Exception e) {
        }
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (maxWidth > 0 && MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            int curWidth = MeasureSpec.getSize(widthMeasureSpec);
            Logger.logInfo(TAG, "curWidth = " +curWidth);
            if (curWidth > maxWidth) {
                int setWidth = maxWidth;
                Logger.logInfo(TAG, "setWidth = " + setWidth);
                // Example: the parent demands exactly 1200 px with maxWidth 900, so the frame
                // measures itself and its children at exactly 900.
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(setWidth, MeasureSpec.EXACTLY);
            }
        }

        if (maxHeight > 0 && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            int curHeight = MeasureSpec.getSize(heightMeasureSpec);
            Logger.logInfo(TAG, "curHeight = " +curHeight);
            if (curHeight > maxHeight) {
                int setHeight = maxHeight;
                Logger.logInfo(TAG, "setHeight = " + setHeight);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(setHeight, MeasureSpec.EXACTLY);
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }
}
