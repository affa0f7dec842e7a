package com.mx.garralia.core.Interface;

import android.webkit.WebView;

/**
 * Implemented by an activity that shows web pages; gives the web view of the current page.
 */
public interface WebViewHost {

    WebView getWebView();
}
