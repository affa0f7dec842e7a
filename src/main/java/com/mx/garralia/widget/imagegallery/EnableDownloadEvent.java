package com.mx.garralia.widget.imagegallery;

/**
 * Posted by a gallery page when its image becomes savable (or stops being so).
 */
public class EnableDownloadEvent {
    public final boolean enabled;
    /** index of the page's image. */
    public final int position;

    public EnableDownloadEvent(boolean enabled, int position) {
        this.enabled = enabled;
        this.position = position;
    }
}
