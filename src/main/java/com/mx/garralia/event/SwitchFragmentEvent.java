package com.mx.garralia.event;

/**
 * Asks the browser activity to show the fragment named by tag ("webview"); no tag means home.
 */
public class SwitchFragmentEvent {
    public String tag;
}
