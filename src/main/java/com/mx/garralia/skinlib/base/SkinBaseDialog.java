package com.mx.garralia.skinlib.base;

import android.app.Dialog;
import android.content.Context;

import com.mx.garralia.skinlib.listener.SkinChangeListener;
import com.mx.garralia.skinlib.loader.SkinLoader;

/**
 * Dialog that follows skin changes while it is attached to its window: the views of its window
 * that are SkinChangeListeners are told, then the dialog's own applySkin runs.
 */
public abstract class SkinBaseDialog extends Dialog implements SkinChangeListener {

    private final SkinChangeListener mSkinUpdater = new SkinChangeListener() {
        @Override
        public void applySkin() {
            if (getWindow() != null) {
                SkinViewManager.applySkinToTree(getWindow().getDecorView());
            }
            SkinBaseDialog.this.applySkin();
        }
    };

    public SkinBaseDialog(Context context) {
        super(context);
    }

    public SkinBaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        SkinLoader.getInstance().attach(mSkinUpdater);
    }

    @Override
    public void onDetachedFromWindow() {
        SkinLoader.getInstance().detach(mSkinUpdater);
        super.onDetachedFromWindow();
    }
}
