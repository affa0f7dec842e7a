package com.mx.melvirex;

/**
 * A push message for the screens on the bus: popupType 1 shows it as the top banner, 2 as the
 * bottom bar; content is the message itself.
 */
public class PushMessage {
    public final int popupType;
    public final PushMessage2 content;

    public PushMessage(int popupType, PushMessage2 content) {
        this.popupType = popupType;
        this.content = content;
    }
}
