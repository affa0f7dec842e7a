package com.mx.garralia.web;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.mx.garralia.web.js.JsFactory;
import com.mx.garralia.web.state.GhostModeState;
import com.mx.brisarex.utils.Logger;

import org.galvovo.android.BrowserAdBlocker;

import java.util.ArrayList;
import java.util.List;

/**
 * Web views of the page views. A closed page's web view is kept (up to MAX_IDLE) and handed to the
 * next page, cleared; each web view gets the page scripts' objects, follows GhostModeState and is
 * handed to the ad blocker's proxy.
 */
public class WebViewPool {
    private static final String LOGTAG = "WebViewPool";
    private static final int MAX_IDLE = 2;

    private final List<WebView> mIdle = new ArrayList<>();

    /**
     * A web view for a page of the tab group, made for the activity.
     */
    public WebView obtain(String groupId, Activity activity) {
        WebView webView = null;
        for (int i = mIdle.size() - 1; i >= 0; i--) {
            if (mIdle.get(i).getContext() == activity) {
                webView = mIdle.remove(i);
                break;
            }
        }
        if (webView == null) {
            webView = create(activity);
            Logger.logInfo(LOGTAG, "new web view for group " + groupId);
        } else {
            Logger.logInfo(LOGTAG, "reused web view for group " + groupId);
        }
        return webView;
    }

    /**
     * Takes back the web view of a closed page: it is cleared and kept, or destroyed when enough
     * are kept.
     */
    public void recycle(String groupId, WebView webView) {
        if (webView == null) {
            return;
        }
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.stopLoading();
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.setDownloadListener(null);
        webView.setOnLongClickListener(null);
        if (mIdle.size() < MAX_IDLE && !mIdle.contains(webView)) {
            webView.loadUrl("about:blank");
            webView.clearHistory();
            mIdle.add(webView);
            Logger.logInfo(LOGTAG, "kept web view of group " + groupId);
        } else {
            GhostModeState.getInstance().getSettingsHandler().restore(webView.getSettings(), GhostModeState.getInstance());
            webView.destroy();
        }
    }

    private WebView create(Activity activity) {
        MxWebView webView = new MxWebView(activity);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        WebSettings settings = webView.getSettings();
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setAllowFileAccess(true);
        GhostModeState state = GhostModeState.getInstance();
        state.getSettingsHandler().apply(settings, state).update(state, null);
        JsFactory.getInstance().injectAllJsObject(webView);
        BrowserAdBlocker.getInstance().setWebViewProxy(webView);
        return webView;
    }
}
