package com.mx.garralia.web.js.impl;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.mx.garralia.event.ReadModeEvent;
import com.mx.garralia.intent.BrowserNavigator;
import com.mx.garralia.web.js.JsFileCode;
import com.mx.garralia.web.js.JsObject;

/**
 * Read mode: the script extracts the article of the page and hands it to
 * window.mxreadmode.onReadMode(bodyType, body), which posts a ReadModeEvent.
 */
public class JsReadMode extends JsObject {
    public static final String KEY = "mxreadmode";

    private final Bridge mBridge = new Bridge();

    public JsReadMode(Context context, JsFileCode code) {
        super(KEY, code);
    }

    @Override
    public Object getJavaObject() {
        return mBridge;
    }

    public static class Bridge {
        @JavascriptInterface
        public void onReadMode(int bodyType, String body) {
            BrowserNavigator.postEventOnUi(new ReadModeEvent(bodyType, body));
        }
    }
}
