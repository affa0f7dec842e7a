package com.mx.garralia.skinlib.base;

import android.support.v4.app.Fragment;

/**
 * Fragment whose skin views live in its SkinBaseActivity's manager and are dropped there when
 * its view is destroyed.
 */
public class SkinBaseFragment extends Fragment {

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getActivity() instanceof SkinBaseActivity) {
            ((SkinBaseActivity) getActivity()).getSkinViewManager().removeFragmentViews(this);
        }
    }
}
