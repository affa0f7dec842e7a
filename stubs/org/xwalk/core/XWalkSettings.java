/*
 * Stand-in for the Crosswalk runtime (org.xwalk.core), which no package registry serves. Only the
 * members the app calls are here. The runtime is never available: creating an XWalkView throws
 * UnsatisfiedLinkError, so the note editor falls back to android.webkit.WebView.
 */
package org.xwalk.core;

public class XWalkSettings {
    public enum LayoutAlgorithm { NORMAL, SINGLE_COLUMN, NARROW_COLUMNS, TEXT_AUTOSIZING }

    public void setLayoutAlgorithm(LayoutAlgorithm algorithm) {
    }
}
