/*
 * Support-library counterpart of the app fragment base. When the activity is created it resets the
 * night-skin shadow on the host activity's window, and on destroy it passes the fragment to
 * LeakWatcher.
 */
package com.mx.garralia.core;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.mx.garralia.intent.LeakWatcher;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.skinlib.base.SkinBaseFragment;

public class BaseFragment extends SkinBaseFragment{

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
        // Remove then apply, so a stale layer is replaced by one appended last in the content
        // frame; in day skin only the removal happens.
        if (BrowserSettings.getInstance().isNightSkin()) {
            SkinShadowManager.getInstance().removeShadowLayer(getActivity().getWindow());
            SkinShadowManager.getInstance().applyShadowLayer(getActivity().getWindow());
        } else {
            SkinShadowManager.getInstance().removeShadowLayer(getActivity().getWindow());
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        LeakWatcher.getInstance().watch(this);
    }

}
