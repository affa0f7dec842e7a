package com.mx.garralia.web.js.impl;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.mx.garralia.event.WebSelectEvent;
import com.mx.garralia.intent.BrowserNavigator;
import com.mx.garralia.web.js.JsFileCode;
import com.mx.garralia.web.js.JsObject;

/**
 * Text selection: the page reports the selected text to window.mx_select_text.onTextSelected,
 * which posts a WebSelectEvent so that the text can be collected as a note.
 */
public class JsSelectText extends JsObject {
    public static final String KEY = "mx_select_text";

    /** Reports the current selection at once, after the script has been installed. */
    private static final String REPORT_NOW = "\n(function(){var t=window.mxGetSelectedText?window.mxGetSelectedText():'';"
            + "if(t&&window.mx_select_text){window.mx_select_text.onTextSelected(t);}})();";

    private final Bridge mBridge = new Bridge();

    public JsSelectText(Context context, JsFileCode code) {
        super(KEY, code);
    }

    @Override
    public String getJsScript() {
        return super.getJsScript() + REPORT_NOW;
    }

    @Override
    public Object getJavaObject() {
        return mBridge;
    }

    /**
     * Called from the page's script thread; the event is posted on the main thread.
     */
    public static class Bridge {
        @JavascriptInterface
        public void onTextSelected(String text) {
            if (text != null && text.trim().length() > 0) {
                BrowserNavigator.postEventOnUi(new WebSelectEvent(text.trim()));
            }
        }
    }
}
