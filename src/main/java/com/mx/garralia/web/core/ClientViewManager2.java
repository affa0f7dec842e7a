package com.mx.garralia.web.core;

import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.clientview.MxWebClientView;
import com.mx.garralia.core.MxFragment;
import com.mx.garralia.tablet.TabletHomeView;

import java.lang.ref.WeakReference;

/**
 * Makes the client views of the browser screen: a web page view for a url, the tablet home view
 * for mx://home. The browser fragment binds itself first; its views report to it.
 */
public class ClientViewManager2 {
    public static final String HOME_URL = "mx://home";

    private static ClientViewManager2 sInstance;

    private WeakReference<MxFragment> mFragment;
    private WeakReference<ClientViewListener> mListener;

    public static synchronized ClientViewManager2 getInstance() {
        if (sInstance == null) {
            sInstance = new ClientViewManager2();
        }
        return sInstance;
    }

    private ClientViewManager2() {
    }

    /**
     * The fragment that hosts the views and hears their page events.
     */
    public <F extends MxFragment & ClientViewListener> void bindFragment(F fragment) {
        mFragment = new WeakReference<MxFragment>(fragment);
        mListener = new WeakReference<ClientViewListener>(fragment);
    }

    /**
     * A new view for the url, or null when no fragment is bound or when the url is the home page
     * on a phone (the home page is its own screen there).
     */
    public MxBrowserClientView createClientView(String url) {
        MxFragment fragment = mFragment == null ? null : mFragment.get();
        ClientViewListener listener = mListener == null ? null : mListener.get();
        if (fragment == null || listener == null || fragment.getActivity() == null) {
            return null;
        }
        if (HOME_URL.equals(url)) {
            if (AppConfig.getInstance().isTablet()) {
                return new TabletHomeView(fragment, listener);
            }
            return null;
        }
        return new MxWebClientView(fragment, listener);
    }
}
