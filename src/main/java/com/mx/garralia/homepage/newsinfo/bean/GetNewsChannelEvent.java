package com.mx.garralia.homepage.newsinfo.bean;

/**
 * Posted when a fetch of the news channel list from the server ends; result tells whether the
 * local channel list is now up to date with the server's.
 */
public class GetNewsChannelEvent {
    public boolean result;

    public GetNewsChannelEvent(boolean result) {
        this.result = result;
    }
}
