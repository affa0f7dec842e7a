/*
 * Base for platform (android.app) fragments that keeps the host activity's window in step with the
 * night skin and hands each destroyed fragment to LeakWatcher. When the activity is created, any
 * shadow layer on its window is removed and, in night skin, added again. When the view is
 * destroyed, a SkinBaseActivity host's skin view manager is told to drop this fragment's views.
 */
package com.mx.garralia.core;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.mx.garralia.intent.LeakWatcher;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.skinlib.base.SkinBaseActivity;

public class BaseAppFragment extends Fragment{
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Removing first means the new layer is appended last in the content frame, above views
        // added since an earlier layer; addShadowLayer alone would skip because a layer already
        // exists.
        if (BrowserSettings.getInstance().isNightSkin()) {
            SkinShadowManager.getInstance().removeShadowLayer(getActivity().getWindow());
            SkinShadowManager.getInstance().applyShadowLayer(getActivity().getWindow());
        } else {
            SkinShadowManager.getInstance().removeShadowLayer(getActivity().getWindow());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only a SkinBaseActivity host has a skin view manager, so for any other host this step is
        // skipped.
        if (getActivity() instanceof SkinBaseActivity) {
            ((SkinBaseActivity) getActivity()).getSkinViewManager().removeFragmentViews(this);
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // The fragment goes to LeakWatcher only after the platform teardown in super.onDestroy()
        // has finished.
        LeakWatcher.getInstance().watch(this);
    }

}
