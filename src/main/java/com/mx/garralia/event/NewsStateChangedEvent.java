package com.mx.garralia.event;

/**
 * The news feed on the home page was opened or closed.
 */
public class NewsStateChangedEvent {

    public enum Status {
        Open, Close
    }

    public Status mStatus;

    public NewsStateChangedEvent(Status status) {
        mStatus = status;
    }

    @Override
    public String toString() {
        return "NewsStateChangedEvent{" + mStatus + "}";
    }
}
