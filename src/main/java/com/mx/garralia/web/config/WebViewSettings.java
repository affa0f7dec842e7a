/*
 * A single shared instance holds the last values read, in public fields. Until syncPreferences
 * runs, those fields keep their defaults: zoom 100, cookies accepted, gestures off.
 */
package com.mx.garralia.web.config;

import android.content.SharedPreferences;
import android.webkit.CookieManager;

import com.mx.garralia.R;
import com.mx.garralia.web.state.GhostModeState;
import com.mx.brisarex.utils.AppContext;

/**
 * Page settings from the settings screen: text size, cookies and gestures. syncPreferences reads
 * them and makes the open web views follow,
 * together with the user agent.
 */
public class WebViewSettings {
    public int textZoom = 100;
    public boolean acceptCookie = true;
    public boolean gestureEnabled = false;

    private static WebViewSettings sInstance;

    public static synchronized WebViewSettings getInstance() {
        if (sInstance == null) {
            sInstance = new WebViewSettings();
        }
        return sInstance;
    }

    private WebViewSettings() {
    }

    public void syncPreferences(SharedPreferences p) {
        // The text size is stored as a string. "150" becomes 150, while a value that is not a
        // number, such as "big", falls back to 100.
        String size = p.getString(AppContext.getString(R.string.pref_key_text_size), "100");
        try {
            textZoom = Integer.parseInt(size);
        } catch (NumberFormatException e) {
            textZoom = 100;
        }
        acceptCookie = p.getBoolean(AppContext.getString(R.string.pref_key_accept_cookie), true);
        gestureEnabled = p.getBoolean(AppContext.getString(R.string.pref_key_gesture), false);
        // The cookie choice takes effect at once through the shared CookieManager. textZoom and
        // gestureEnabled are only stored here.
        CookieManager.getInstance().setAcceptCookie(acceptCookie);
        // The user agent is read by GhostModeState from the same preferences.
        GhostModeState.getInstance().loadUserAgent(p);
    }
}
