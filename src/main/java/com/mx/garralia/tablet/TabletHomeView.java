/*
 * Serves as the home page client view: its URL is set to the home address at construction, its one
 * added child is a quick-dial view, and loading a URL does nothing. Activation and deactivation
 * both call the quick dial's handleBack; activation also reapplies the current configuration and
 * refreshes the hot words. Back presses go to the quick dial, whose answer is returned.
 */
package com.mx.garralia.tablet;

import android.content.Intent;

import com.mx.garralia.core.MxFragment;
import com.mx.garralia.web.core.ClientViewListener;
import com.mx.garralia.web.core.MxBrowserClientView;
import com.mx.garralia.widget.BackPressHandler;
import com.mx.brisarex.utils.Logger;

public class TabletHomeView extends MxBrowserClientView implements BackPressHandler{

    private TabletQuickDialView quickDialView;
    private final static String TAG_LOG = "TabletHomeView";

    public TabletHomeView(MxFragment context, ClientViewListener listener) {
        super(context, listener, 0);
        // mUrl is set here to the home address, since doLoadUrl ignores every URL and so no load
        // ever sets it.
        mSingleInstance = true;

        quickDialView = new TabletQuickDialView(getContext());

        addView(quickDialView);
        mUrl = "mx://home";
    }


    @Override
    public String getUrl() {
        return super.getUrl();
    }


    public TabletQuickDialView getTabletQuickDialView(){
        return quickDialView;
    }

    @Override
    public boolean canGoBack() {
        return super.canGoBack();
    }

    @Override
    protected void doLoadUrl(String url) {

    }

    @Override
    public void onActive() {
        super.onActive();
        Logger.logDebug(TAG_LOG, "onActive");
        getTabletQuickDialView().handleBack();
        getTabletQuickDialView().onConfigurationChanged(getResources().getConfiguration());
        getTabletQuickDialView().refreshHotWords();
    }

    @Override
    public void onDeActive() {
        super.onDeActive();
        Logger.logDebug(TAG_LOG, "onDeActive");
        getTabletQuickDialView().handleBack();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logDebug(TAG_LOG, "onResume");

    }

    @Override
    public void onPause() {
        super.onPause();

        Logger.logDebug(TAG_LOG, "onPause");
    }

    @Override
    public void onClientViewResult(Intent data, int resultCode, int requestCode) {

    }

    @Override
    public boolean handlerBackPress() {

        // Returns the quick dial's answer, which the browser fragment passes back as whether the
        // back press was handled.
        return getTabletQuickDialView().handleBack();
    }

    @Override
    public String getTitle() {
        return super.getTitle();
    }
}
