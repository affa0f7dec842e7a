package com.mx.garralia.event;

/**
 * The find-in-page dialog opened (mAction 1) or closed (mAction 2).
 */
public class WebFindDialogEvent {
    public int mAction;

    public WebFindDialogEvent(int action) {
        mAction = action;
    }
}
