/*
 * Registers with the SkinLoader singleton on creation and unregisters on destroy, so the loader
 * can call applySkin while the activity is alive. applySkin first updates the views held by its
 * SkinViewManager, then walks the window's whole view tree. The skin flag controls both attaching
 * and applying.
 */
package com.mx.garralia.skinlib.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.mx.garralia.skinlib.listener.SkinChangeListener;
import com.mx.garralia.skinlib.loader.SkinLoader;

/**
 * Activity that follows skin changes: its registered views get their colours again, and every
 * view in its window that is a SkinChangeListener is told. setSkinEnabled(false) stops this.
 */
public class SkinBaseActivity extends FragmentActivity implements SkinChangeListener {
    private boolean mSkinEnabled = true;
    private final SkinViewManager mSkinViewManager = new SkinViewManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is still true here unless setSkinEnabled(false) was called before onCreate.
        if (mSkinEnabled) {
            SkinLoader.getInstance().attach(this);
        }
    }

    public void setSkinEnabled(boolean enabled) {
        mSkinEnabled = enabled;
        if (enabled) {
            SkinLoader.getInstance().attach(this);
        } else {
            SkinLoader.getInstance().detach(this);
        }
    }

    public SkinViewManager getSkinViewManager() {
        return mSkinViewManager;
    }

    @Override
    public void applySkin() {
        // While disabled, applySkin does nothing even if the loader still calls it.
        if (!mSkinEnabled) {
            return;
        }
        mSkinViewManager.applySkin();
        SkinViewManager.applySkinToTree(getWindow().getDecorView());
    }

    @Override
    protected void onDestroy() {
        // Detaching happens whatever the flag says, then the registered views are dropped, all
        // before the superclass tears the activity down.
        SkinLoader.getInstance().detach(this);
        mSkinViewManager.clear();
        super.onDestroy();
    }
}
