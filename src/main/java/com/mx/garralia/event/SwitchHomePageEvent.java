package com.mx.garralia.event;

/**
 * Switches the home screen to a page: "home", "moerku" or "user_center".
 */
public class SwitchHomePageEvent {
    public String tag;

    public SwitchHomePageEvent(String tag) {
        this.tag = tag;
    }
}
