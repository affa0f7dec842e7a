/*
 * Stand-in for the Crosswalk runtime (org.xwalk.core), which no package registry serves. Only the
 * members the app calls are here. The runtime is never available: creating an XWalkView throws
 * UnsatisfiedLinkError, so the note editor falls back to android.webkit.WebView.
 */
package org.xwalk.core;

public class XWalkUIClient {
    public XWalkUIClient(XWalkView view) {
    }

    public void onReceivedTitle(XWalkView view, String title) {
    }
}
