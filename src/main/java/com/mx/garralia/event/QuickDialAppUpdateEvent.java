package com.mx.garralia.event;

/**
 * The quick dial apps entry was updated.
 */
public class QuickDialAppUpdateEvent {
    public boolean updateSuccess;

    public QuickDialAppUpdateEvent(boolean updateSuccess) {
        this.updateSuccess = updateSuccess;
    }
}
