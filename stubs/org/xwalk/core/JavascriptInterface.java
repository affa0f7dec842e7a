/*
 * Stand-in for the Crosswalk runtime (org.xwalk.core), which no package registry serves. Only the
 * members the app calls are here. The runtime is never available: creating an XWalkView throws
 * UnsatisfiedLinkError, so the note editor falls back to android.webkit.WebView.
 */
package org.xwalk.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JavascriptInterface {
}
