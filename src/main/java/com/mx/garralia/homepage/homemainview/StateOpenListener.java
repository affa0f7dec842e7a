package com.mx.garralia.homepage.homemainview;

/**
 * Told by the news part of the home page that the quick dial above it should open again (true)
 * or close (false).
 */
public interface StateOpenListener {
    void onOpenStateChanged(boolean open);
}
