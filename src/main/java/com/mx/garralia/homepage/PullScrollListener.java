package com.mx.garralia.homepage;

/**
 * A view that follows the pull of the home page from the quick dial (top) into the news feed.
 */
public interface PullScrollListener {

    /** Open: the quick dial shows; Close: the news feed fills the page; Scrolling: in between. */
    enum PullStatus {
        Open, Close, Scrolling
    }

    /**
     * @param offset     how far the page is pulled, in pixels
     * @param viewHeight the pull that closes the top (the height of the top part)
     */
    void onPull(int offset, int viewHeight);

    void onStatusChanged(PullStatus status);
}
