/*
 * Stand-in for the Crosswalk runtime (org.xwalk.core), which no package registry serves. Only the
 * members the app calls are here. The runtime is never available: creating an XWalkView throws
 * UnsatisfiedLinkError, so the note editor falls back to android.webkit.WebView.
 */
package org.xwalk.core;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

public class XWalkView extends FrameLayout {

    public XWalkView(Context context) {
        super(context);
        throw new UnsatisfiedLinkError("Crosswalk runtime is not available");
    }

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        throw new UnsatisfiedLinkError("Crosswalk runtime is not available");
    }

    public void setUIClient(XWalkUIClient client) {
    }

    public void setResourceClient(XWalkResourceClient client) {
    }

    public void load(String url, String content) {
    }

    public void evaluateJavascript(String script, ValueCallback<String> callback) {
    }

    public XWalkSettings getSettings() {
        return new XWalkSettings();
    }

    public void addJavascriptInterface(Object object, String name) {
    }

    public void pauseTimers() {
    }

    public void resumeTimers() {
    }

    public XWalkExtensionManager getExtensionManager() {
        return null;
    }

    public void onDestroy() {
    }

    public int getContentHeight() {
        return 0;
    }

    @Override
    public int computeVerticalScrollOffset() {
        return super.computeVerticalScrollOffset();
    }

    @Override
    public int computeVerticalScrollExtent() {
        return super.computeVerticalScrollExtent();
    }

    @Override
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }
}
