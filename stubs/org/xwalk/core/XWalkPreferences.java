/*
 * Stand-in for the Crosswalk runtime (org.xwalk.core), which no package registry serves. Only the
 * members the app calls are here. The runtime is never available: creating an XWalkView throws
 * UnsatisfiedLinkError, so the note editor falls back to android.webkit.WebView.
 */
package org.xwalk.core;

public class XWalkPreferences {
    public static final String ANIMATABLE_XWALK_VIEW = "animatable-xwalk-view";

    public static boolean getBooleanValue(String key) {
        return false;
    }
}
