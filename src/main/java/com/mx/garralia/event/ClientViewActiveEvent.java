package com.mx.garralia.event;

/**
 * Selects the tab at activeIndex; -1 leaves the selection as it is.
 */
public class ClientViewActiveEvent {
    public int activeIndex;

    public ClientViewActiveEvent(int activeIndex) {
        this.activeIndex = activeIndex;
    }
}
