/*
 * Holds one message string, set in the constructor and read through a public field.
 */
package com.mx.garralia.event;

public class CollectFailedEvent {
    public String mMsg;

    public CollectFailedEvent(String message) {
        mMsg = message;
    }

}
