package com.mx.garralia.event;

/**
 * Output of the read-mode script: the body type (1 = extracted article) and the body.
 */
public class ReadModeEvent {
    private final int mBodyType;
    private final String mBody;

    public ReadModeEvent(int bodyType, String body) {
        mBodyType = bodyType;
        mBody = body;
    }

    public int getBodyType() {
        return mBodyType;
    }

    public String getBody() {
        return mBody;
    }
}
