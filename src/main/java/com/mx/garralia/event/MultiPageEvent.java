package com.mx.garralia.event;

/**
 * The number of open windows changed.
 */
public class MultiPageEvent {
    private final int mPageCount;

    public MultiPageEvent(int pageCount) {
        mPageCount = pageCount;
    }

    public int getPageCount() {
        return mPageCount;
    }
}
