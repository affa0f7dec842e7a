package com.mx.garralia.web.js;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import com.mx.garralia.R;
import com.mx.garralia.web.js.impl.JsLoginHook;
import com.mx.garralia.web.js.impl.JsReadMode;
import com.mx.garralia.web.js.impl.JsSelectText;
import com.mx.brisarex.utils.Logger;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The page scripts of the browser, by key: mx_select_text, nightmode, daytimemode, mxreadmode and
 * mx_login_hook. initAllJs creates them at start; the Java objects they call are injected into each
 * web view, and the scripts are run in pages on demand or (the login hook) after each load.
 */
public class JsFactory {
    private static final String LOGTAG = "JsFactory";

    private final Map<String, JsObject> mObjects = new LinkedHashMap<>();

    private static JsFactory sInstance;

    public static synchronized JsFactory getInstance() {
        if (sInstance == null) {
            sInstance = new JsFactory();
        }
        return sInstance;
    }

    private JsFactory() {
    }

    public synchronized void initAllJs(Context context) {
        if (!mObjects.isEmpty()) {
            return;
        }
        add(new JsSelectText(context, new JsFileCode(context, R.raw.select_text)));
        add(new JsObject("nightmode", new JsFileCode(context, R.raw.nightmode)));
        add(new JsObject("daytimemode", new JsFileCode(context, R.raw.daytimemode)));
        add(new JsReadMode(context, new JsFileCode(context, R.raw.mxreadmode)));
        add(new JsLoginHook(context, new JsFileCode(context, R.raw.mx_login_hook)));
    }

    private void add(JsObject object) {
        mObjects.put(object.getKey(), object);
    }

    public synchronized JsObject getJsObject(String key) {
        return mObjects.get(key);
    }

    /**
     * Runs a script in the page of the web view.
     */
    public void loadJs(WebView webView, String script) {
        if (webView == null || script == null || script.isEmpty()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(script, null);
        } else {
            webView.loadUrl("javascript:" + script);
        }
    }

    public void loadJsByObjectKey(WebView webView, String key) {
        JsObject object = getJsObject(key);
        if (object != null) {
            loadJs(webView, object.getJsScript());
        } else {
            Logger.logWarn(LOGTAG, "no script for key " + key);
        }
    }

    /**
     * Runs the scripts that every page gets once it has loaded.
     */
    public void loadAllJs(WebView webView) {
        for (JsObject object : snapshot()) {
            if (object.runsOnEveryPage()) {
                loadJs(webView, object.getJsScript());
            }
        }
    }

    /**
     * Makes the Java object of the script reachable from pages under its interface name.
     */
    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public void injectJsObject(WebView webView, JsObject object) {
        if (webView != null && object != null && object.getJavaObject() != null) {
            webView.addJavascriptInterface(object.getJavaObject(), object.getInterfaceName());
        }
    }

    public void injectAllJsObject(WebView webView) {
        for (JsObject object : snapshot()) {
            injectJsObject(webView, object);
        }
    }

    private synchronized JsObject[] snapshot() {
        return mObjects.values().toArray(new JsObject[0]);
    }
}
