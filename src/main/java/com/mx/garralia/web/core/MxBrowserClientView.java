package com.mx.garralia.web.core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.mx.garralia.R;
import com.mx.garralia.core.MxFragment;
import com.mx.garralia.db.Favicons;
import com.mx.garralia.event.OpenUrlEvent;
import com.mx.garralia.menu.MxContextMenu;
import com.mx.garralia.web.WebToolbar;
import com.mx.garralia.web.state.GhostModeState;
import com.mx.garralia.website.WebsiteRecorder;
import com.mx.brisarex.bus.MxBusProvider;

/**
 * One page of a tab: a view that a ClientViewManager shows in its container. A tab (window item)
 * holds a stack of client views; back and forward move within the page first (subclasses) and then
 * within that stack. Page events go to the ClientViewListener, with the background flag set when
 * this view is not the one shown.
 */
public abstract class MxBrowserClientView extends FrameLayout {
    private static final String STATE_URL = "client_view_url";
    private static final String STATE_TITLE = "client_view_title";
    private static final String STATE_APP_ID = "client_view_app_id";
    private static final String STATE_GROUP_ID = "client_view_group_id";

    protected String mUrl;
    protected String mTitle;
    protected Activity mActivity;
    protected MxFragment mFragment;
    protected int mLoadingProgress;
    /** A view that is shown at most once per tab strip (the tablet home). */
    protected boolean mSingleInstance;

    private final ClientViewListener mListener;
    /** Capacity hint given by the subclass (pages of its own history it keeps). */
    private final int mHistoryCapacity;
    private String mGroupId;
    private String mAppId;
    private boolean mPaused;
    private MxContextMenu mContextMenuPopup;
    private float mLastTouchX;
    private float mLastTouchY;

    /** Set by the manager that shows this view. */
    ClientViewManager<?> mManager;
    ClientViewManager.WindowItem mWindowItem;

    public MxBrowserClientView(MxFragment fragment, ClientViewListener listener, int historyCapacity) {
        super(fragment.getActivity());
        mFragment = fragment;
        mActivity = fragment.getActivity();
        mListener = listener;
        mHistoryCapacity = historyCapacity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public ClientViewListener getClientViewListener() {
        return mListener;
    }

    public View getView() {
        return this;
    }

    public String getGroupId() {
        return mGroupId;
    }

    void setGroupId(String groupId) {
        mGroupId = groupId;
    }

    public void setAppId(String appId) {
        mAppId = appId;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * The stored favicon of the page's host, if any.
     */
    public Bitmap getFavicon() {
        return mUrl == null ? null : Favicons.Store.getIcon(mUrl);
    }

    public int getLoadingProgress() {
        return mLoadingProgress;
    }

    /**
     * True while this view is the one its manager shows.
     */
    public boolean isActive() {
        return mManager != null && mManager.getCurrentView() == this;
    }

    public boolean isPaused() {
        return mPaused;
    }

    public void loadUrl(String url) {
        mUrl = url;
        doLoadUrl(url);
    }

    protected abstract void doLoadUrl(String url);

    public void reload() {
        if (mUrl != null) {
            doLoadUrl(mUrl);
        }
    }

    public void stopLoading() {
        notifyLoadFinish();
    }

    /**
     * Shown by its manager.
     */
    public void onActive() {
        mPaused = false;
        updateToolbarStatus();
    }

    /**
     * Hidden by its manager.
     */
    public void onDeActive() {
        mPaused = true;
    }

    /**
     * After the host selected this view from an event (restore, gesture): refresh the toolbar.
     */
    public void afterActive() {
        updateToolbarStatus();
    }

    public void onPause() {
        mPaused = true;
    }

    public void onResume() {
        mPaused = false;
    }

    public boolean canGoBack() {
        return mWindowItem != null && mWindowItem.hasPrevious();
    }

    public boolean canForward() {
        return mWindowItem != null && mWindowItem.hasNext();
    }

    /**
     * Shows the previous view of this tab.
     */
    public void goBack() {
        if (mManager != null && canGoBack()) {
            mManager.moveInItem(mWindowItem, -1);
        }
    }

    public void goForward() {
        if (mManager != null && canForward()) {
            mManager.moveInItem(mWindowItem, 1);
        }
    }

    /**
     * Releases the view; the manager has already taken it out of its tab.
     */
    public void destory() {
        mManager = null;
        mWindowItem = null;
        removeAllViews();
    }

    protected void notifyLoadStart() {
        mLoadingProgress = 0;
        if (mManager != null && !GhostModeState.getInstance().traceless && mUrl != null) {
            WebsiteRecorder.getInstance().refreshWebsite(mGroupId, mUrl, mManager.getCurrentIndex());
        }
        if (mListener != null) {
            mListener.onPageStarted(this, mUrl, !isActive());
        }
        if (isActive()) {
            updateToolbarStatus();
        }
    }

    protected void notifyLoadFinish() {
        mLoadingProgress = 100;
        if (mListener != null) {
            mListener.onPageUpdated(this, getUrl(), getFavicon(), !isActive());
        }
        if (isActive()) {
            updateToolbarStatus();
        }
    }

    protected void notifyUpdateProgress(int progress) {
        mLoadingProgress = progress;
        if (mListener != null) {
            mListener.onProgressChanged(this, progress, !isActive());
        }
    }

    /**
     * Back/forward buttons of the host's toolbar follow this view.
     */
    public void updateToolbarStatus() {
        WebToolbar toolbar = mFragment == null ? null : mFragment.getWebToolbar();
        if (toolbar != null) {
            toolbar.updateButtons();
        }
    }

    /**
     * Opens the url in this tab, on top of this page.
     */
    public void openNewUrl(String url) {
        openNewUrl(url, false, true);
    }

    public void openNewUrl(String url, boolean newTab) {
        openNewUrl(url, newTab, true);
    }

    /**
     * Asks the host to open the url, in a new tab or in this one, in front or behind.
     */
    public void openNewUrl(String url, boolean newTab, boolean active) {
        OpenUrlEvent event = new OpenUrlEvent(url, newTab);
        event.mActive = active;
        MxBusProvider.getInstance().post(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mLastTouchX = ev.getX();
        mLastTouchY = ev.getY();
        return super.dispatchTouchEvent(ev);
    }

    /**
     * A view that fills its own long-press menu (MxContextMenuListener) gets it at the last touch
     * point, built from getContextMenuInfo.
     */
    @Override
    public boolean showContextMenu() {
        if (!(this instanceof MxContextMenu.MxContextMenuListener)) {
            return super.showContextMenu();
        }
        if (mContextMenuPopup == null) {
            mContextMenuPopup = new MxContextMenu(getContext(), (MxContextMenu.MxContextMenuListener) this);
        }
        return mContextMenuPopup.show(this, getContextMenuInfo(), (int) mLastTouchX, (int) mLastTouchY);
    }

    /**
     * Commands of the host's menus that concern the page; true when handled.
     */
    public boolean handleCommand(int command, View v) {
        if (command == R.drawable.tb_btn_forward && canForward()) {
            goForward();
            return true;
        }
        return false;
    }

    public void saveState(Bundle outState) {
        outState.putString(STATE_URL, mUrl);
        outState.putString(STATE_TITLE, mTitle);
        outState.putString(STATE_APP_ID, mAppId);
        outState.putString(STATE_GROUP_ID, mGroupId);
    }

    /**
     * @return true when a page was restored
     */
    public boolean restore(Bundle savedState) {
        if (savedState == null) {
            return false;
        }
        mUrl = savedState.getString(STATE_URL);
        mTitle = savedState.getString(STATE_TITLE);
        mAppId = savedState.getString(STATE_APP_ID);
        if (mGroupId == null) {
            mGroupId = savedState.getString(STATE_GROUP_ID);
        }
        return mUrl != null;
    }

    /**
     * Result of an activity the page started (file chooser, camera).
     */
    public abstract void onClientViewResult(Intent data, int resultCode, int requestCode);
}
