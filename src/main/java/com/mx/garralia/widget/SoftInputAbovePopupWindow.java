package com.mx.garralia.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

/**
 * Popup that sits right above the soft keyboard, for tool bars that belong to the text being
 * typed. The keyboard height is told by the owner as keyboard events arrive.
 */
public class SoftInputAbovePopupWindow {
    private final PopupWindow mPopupWindow;
    private int mKeyboardHeight = 0;
    private int mPopupHeight = 0;

    public SoftInputAbovePopupWindow(Context context) {
        mPopupWindow = new PopupWindow(context);
        // Not focusable, so the keyboard stays attached to the editor below.
        mPopupWindow.setFocusable(false);
        mPopupWindow.setOutsideTouchable(false);
        mPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
    }

    public void setKeyboardHeight(int height) {
        mKeyboardHeight = height;
    }

    public void setPopupBackground(Drawable background) {
        mPopupWindow.setBackgroundDrawable(background);
    }

    public void setPopupContent(View content) {
        mPopupWindow.setContentView(content);
    }

    public void setPopupWidth(int width) {
        mPopupWindow.setWidth(width);
    }

    public void setPopupHeight(int height) {
        mPopupHeight = height;
        mPopupWindow.setHeight(height);
    }

    /**
     * Top of the popup in window coordinates of parent's window: the visible bottom of the window
     * (which the keyboard, when it resizes the window, already moved up) or the screen bottom
     * minus the keyboard, less the popup height.
     */
    public int getShowY(View parent) {
        Rect visible = new Rect();
        parent.getWindowVisibleDisplayFrame(visible);
        int rootHeight = parent.getRootView().getHeight();
        int bottom;
        if (rootHeight - visible.bottom >= mKeyboardHeight && mKeyboardHeight > 0) {
            bottom = visible.bottom;
        } else {
            bottom = rootHeight - mKeyboardHeight;
        }
        return Math.max(0, bottom - mPopupHeight);
    }

    public void show(View parent, int gravity, int x, int y) {
        int g = gravity == Gravity.NO_GRAVITY ? Gravity.TOP | Gravity.START : gravity;
        if (mPopupWindow.isShowing()) {
            mPopupWindow.update(x, y, -1, -1);
        } else {
            mPopupWindow.showAtLocation(parent, g, x, y);
        }
    }

    public void hide() {
        if (mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    public boolean isPopupShowing() {
        return mPopupWindow.isShowing();
    }
}
