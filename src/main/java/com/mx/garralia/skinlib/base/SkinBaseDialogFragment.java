package com.mx.garralia.skinlib.base;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.mx.garralia.skinlib.listener.SkinChangeListener;
import com.mx.garralia.skinlib.loader.SkinLoader;

/**
 * Dialog fragment that follows skin changes: the views of its dialog window that are
 * SkinChangeListeners are told (the host activity does not reach that window), and its
 * registered views are dropped from the host's manager when its view is destroyed.
 */
public class SkinBaseDialogFragment extends DialogFragment {

    private final SkinChangeListener mSkinUpdater = new SkinChangeListener() {
        @Override
        public void applySkin() {
            Dialog dialog = getDialog();
            if (dialog != null && dialog.getWindow() != null) {
                SkinViewManager.applySkinToTree(dialog.getWindow().getDecorView());
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SkinLoader.getInstance().attach(mSkinUpdater);
    }

    @Override
    public void onDestroyView() {
        SkinLoader.getInstance().detach(mSkinUpdater);
        super.onDestroyView();
        if (getActivity() instanceof SkinBaseActivity) {
            ((SkinBaseActivity) getActivity()).getSkinViewManager().removeFragmentViews(this);
        }
    }
}
