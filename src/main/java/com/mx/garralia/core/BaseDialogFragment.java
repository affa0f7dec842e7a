/*
 * Dialog fragment base that lays the night-skin shadow over its dialog window. It shows and
 * dismisses itself with state-loss-tolerant commits, so these calls do not fail after the host has
 * saved its state.
 */
package com.mx.garralia.core;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.skinlib.base.SkinBaseDialogFragment;

public abstract class BaseDialogFragment extends SkinBaseDialogFragment {

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // There is nothing to shade in day skin, and without a dialog there is no window to put a
        // layer on.
        if (!BrowserSettings.getInstance().isNightSkin() || getDialog() == null) {
            return;
        }
        SkinShadowManager.getInstance().applyShadowLayer(getDialog().getWindow());
    }

    @Override
    public void dismiss() {
        dismissAllowingStateLoss();
    }

    protected void addFragment(FragmentManager fm, String tag) {
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Routed through addFragment, so showing uses commitAllowingStateLoss rather than a plain
     * commit, which throws once the host's state is saved.
     */
    @Override
    public void show(FragmentManager fm, String tag) {
        addFragment(fm, tag);
    }
}
