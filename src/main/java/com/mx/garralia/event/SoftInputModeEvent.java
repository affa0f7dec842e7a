package com.mx.garralia.event;

import android.view.View;

/**
 * The soft keyboard was shown or hidden above view, with its height in pixels.
 */
public class SoftInputModeEvent {
    public static final int ACTION_SHOW = 1;
    public static final int ACTION_HIDE = 2;

    private final int mAction;
    private final int mSoftInputHeight;
    private final View mView;

    public SoftInputModeEvent(int action, int softInputHeight, View view) {
        mAction = action;
        mSoftInputHeight = softInputHeight;
        mView = view;
    }

    public int getAction() {
        return mAction;
    }

    public int getSoftInputHeight() {
        return mSoftInputHeight;
    }

    public View getView() {
        return mView;
    }
}
