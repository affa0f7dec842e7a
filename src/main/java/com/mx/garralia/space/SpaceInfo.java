package com.mx.garralia.space;

/**
 * Storage used by the signed-in user's notes, and the space the user has.
 */
public class SpaceInfo {
    public static final int STATE_INVALID = -1;
    public static final int STATE_OK = 0;

    /** Bytes used. */
    public long usedSpace;
    /** Bytes available in all. */
    public long totalSpace;
    /** {@link #STATE_OK}, or {@link #STATE_INVALID} when it could not be computed. */
    public int state = STATE_INVALID;

    public SpaceInfo(long usedSpace, long totalSpace, int state) {
        this.usedSpace = usedSpace;
        this.totalSpace = totalSpace;
        this.state = state;
    }
}
