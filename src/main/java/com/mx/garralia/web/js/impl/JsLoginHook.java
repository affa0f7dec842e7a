package com.mx.garralia.web.js.impl;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.mx.garralia.pwdmaster.autofill.AutoFillManager;
import com.mx.garralia.web.js.JsFileCode;
import com.mx.garralia.web.js.JsObject;

/**
 * Login hook: defines mx_login_hook() in every page; the hook watches forms with a password field
 * and, when one is submitted, hands its inputs as JSON to window.mx_login_hook_bridge.saveFormRecord so
 * that the password manager can keep them.
 */
public class JsLoginHook extends JsObject {
    public static final String KEY = "mx_login_hook";

    private final Bridge mBridge = new Bridge();

    public JsLoginHook(Context context, JsFileCode code) {
        super(KEY, code);
    }

    @Override
    public Object getJavaObject() {
        return mBridge;
    }

    @Override
    public String getInterfaceName() {
        return "mx_login_hook_bridge";
    }

    @Override
    public boolean runsOnEveryPage() {
        return true;
    }

    public static class Bridge {
        @JavascriptInterface
        public void saveFormRecord(String formJson) {
            AutoFillManager.getInstance().saveFormRecord(formJson);
        }
    }
}
