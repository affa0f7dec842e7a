package com.mx.garralia.event;

/**
 * Text selected in a page, to be collected as a note.
 */
public class WebSelectEvent {
    private final String mContent;

    public WebSelectEvent(String content) {
        mContent = content;
    }

    public String getContent() {
        return mContent;
    }
}
