package com.mx.garralia.quickdial.core;

/**
 * Posted on the bus to lock (true) or unlock (false) paging of the quick-dial pager, e.g. while a
 * folder is open.
 */
public class QuickDialLockEvent {
    private final boolean locked;

    public QuickDialLockEvent(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }
}
