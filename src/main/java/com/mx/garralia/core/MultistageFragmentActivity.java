/*
 * Activity that hosts a stack of fragment pages on the support back stack. Back presses go first
 * to the top page if it implements IMultistatgePage; if the page does not consume them, the stack
 * is popped, and the activity finishes at the last page. Each back stack change tells the new top
 * page it is visible. The top page is found by the fragment whose tag equals the top entry's name,
 * so pages must be added under that same name.
 */
package com.mx.garralia.core;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.mx.garralia.core.Interface.BackStackListener;
import com.mx.garralia.core.Interface.IMultistatgePage;
import com.mx.brisarex.utils.Logger;

public abstract class MultistageFragmentActivity extends MxActivity implements
        FragmentManager.OnBackStackChangedListener, BackStackListener {
    private final static String LOG_TAG = "MxBackStackActivity";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here so that onBackStackChanged fires for every push and pop while the
        // activity lives.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    public void onBackPressed() {
        Logger.logInfo(LOG_TAG, "onBackPressed");
        Fragment fragment = getStackTopFragment();
        if (fragment!=null && fragment instanceof IMultistatgePage &&IMultistatgePage.class.cast(fragment).handleBackPressed()){
            // the top page consumed the back press itself
        }else{
            popBackOrFinish();
        }

    }

    @Override
    public void popBackOrFinish() {
        Logger.logInfo(LOG_TAG, "" + getSupportFragmentManager().getFragments().size());
        FragmentManager fm = getSupportFragmentManager();
        // The bottom page is never popped. With 3 entries one is popped, leaving 2; with 1 or 0
        // entries the activity finishes instead of showing an empty container.
        if (fm.getBackStackEntryCount() > 1) {
            fm.popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public void onBackStackChanged() {
        Logger.logInfo(LOG_TAG, "onBackStackChanged");
        Fragment fragment = getStackTopFragment();
        if (fragment != null && fragment instanceof IMultistatgePage) {
            Logger.logInfo(LOG_TAG,  "" + fragment.getClass().getSimpleName());
            IMultistatgePage.class.cast(fragment).onBackStackVisible();
        }
    }

    public Fragment getStackTopFragment(){
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = null;
        // An empty stack yields null, which both callers treat as no page to consult or notify.
        if (fm.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry entry =  fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);
            Logger.logDebug(LOG_TAG, "getStackTopFragment: name:" + entry.getName() + " id:" + entry.getId());
            fragment = fm.findFragmentByTag(entry.getName());
        }
        return fragment;
    }

}
