/*
 * FrameLayout that infers soft keyboard visibility from its own height and posts a
 * SoftInputModeEvent on MxBusProvider. onSizeChanged compares the new height with the screen
 * height minus the status bar, records shown or hidden plus the keyboard height, and marks an
 * event as pending. The next onLayout with changed bounds posts it and clears the mark. Only
 * height changes at an unchanged width count, so rotation does not raise an event.
 */
package com.mx.garralia.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.mx.garralia.event.SoftInputModeEvent;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.BitmapUtils;
import com.mx.brisarex.utils.Logger;

public class MxFrameLayout extends FrameLayout {
    private final String logTag = "MxFrameLayout";
    /**
     * Minimum height loss in pixels treated as a keyboard; every constructor sets it from screen
     * density.
     */
    private int keyboardThreshold = 300;
    private boolean softInputShown = false;
    /**
     * Links onSizeChanged to onLayout, so the event is posted only after the new bounds have been
     * laid out.
     */
    private boolean pendingSoftInputEvent = false;

    /**
     * Kept from the last shown state; it is never reset, so a hide event carries the previous
     * keyboard height.
     */
    private int keyboardHeight = 0;

    private int screenHeight = 0;

    private int screenWidth = 0;

    public MxFrameLayout(Context context) {
        super(context);
        initKeyboardThreshold();
    }

    public MxFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initKeyboardThreshold();
    }

    public MxFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initKeyboardThreshold();
    }

    private void initKeyboardThreshold() {
        float scale = AppContext.getAppContext().getResources().getDisplayMetrics().density;
        // Density above 2 uses 300 px, otherwise 200 px; for example density 3.0 gives 300 and
        // density 2.0 gives 200.
        if (scale > 2) {
            keyboardThreshold = 300;
        } else {
            keyboardThreshold = 200;
        }
        Logger.logInfo(logTag,  "magicNumber:" + keyboardThreshold + " scale:" + scale);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        Logger.logDebug(logTag, "onMeasure: width:" + width + " height:" + height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int heightPixels = getContext().getResources().getDisplayMetrics().heightPixels;
        int statusBarHeight = BitmapUtils.getStatusBarHeight(getContext());
        // Available height without the status bar; for example a 1920 px display with a 72 px
        // status bar gives 1848.
        screenHeight = heightPixels - statusBarHeight;
        screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        Logger.logDebug(logTag, "width:" + getWidth() + "height:" + getHeight() + "mScreenHeight:" + screenHeight + " mScreenWidth:" + screenWidth);
        Logger.logDebug(logTag, "onSizeChanged: w:" + w + " h:" + h + " oldW:" + oldw + "oldH:" + oldh);
        // For example, width stays 1080 and height drops from 1848 to 1000: 1848 - 1000 = 848
        // exceeds 300, so the keyboard counts as shown with height 848. Growing back to 1848 gives
        // 0, so it counts as hidden.
        if (w == oldw && oldh != h) {
            if (screenHeight - h > keyboardThreshold) {
                softInputShown = true;
                keyboardHeight = screenHeight - h;
            } else {
                softInputShown = false;
            }
            pendingSoftInputEvent = true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        Logger.logDebug(logTag, "onLayout: changed:" + changed + "l:" + l + " t:" + t + " r:" + r + " b:" + b);
        // Requires changed, so the event goes out with the resized layout in place; a layout pass
        // with unchanged bounds leaves the event pending.
        if (pendingSoftInputEvent && changed) {
            Logger.logDebug(logTag, "onLayout: softInputStatus:" + softInputShown);
            if (softInputShown) {
                MxBusProvider.getInstance().post(new SoftInputModeEvent(SoftInputModeEvent.ACTION_SHOW, keyboardHeight, this));
            } else {
                MxBusProvider.getInstance().post(new SoftInputModeEvent(SoftInputModeEvent.ACTION_HIDE, keyboardHeight, this));
            }
            pendingSoftInputEvent = false;
        }
    }
}
