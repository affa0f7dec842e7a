package com.mx.garralia.web.core;

import android.graphics.Bitmap;

/**
 * Page events of a client view, delivered to the fragment that hosts it. The last flag of each
 * event is true when the view is not the active one (a background tab), so that the host leaves
 * its title panel alone.
 */
public interface ClientViewListener {

    /**
     * A page finished loading; for a background view the host may take its snapshot.
     */
    void onPageUpdated(MxBrowserClientView clientView, String url, Bitmap favicon, boolean isBackground);

    void onPageStarted(MxBrowserClientView clientView, String url, boolean isBackground);

    void onProgressChanged(MxBrowserClientView clientView, int progress, boolean isBackground);

    /**
     * @return true when the host handled the url and the view must not load it
     */
    boolean shouldOverrideUrl(MxBrowserClientView clientView, String url);

    void onTitleChanged(MxBrowserClientView clientView, String title, boolean isBackground);

    void onFaviconChanged(MxBrowserClientView clientView, Bitmap favicon, boolean isBackground);

    void onLoadError(MxBrowserClientView clientView, String url, boolean isResource, boolean isMainFrame);

    /**
     * The view's history got a new entry (a navigation or a reload).
     */
    void onUrlChanged(MxBrowserClientView clientView, String url, boolean isBackground);
}
