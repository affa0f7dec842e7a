package com.mx.garralia.space;

/**
 * Posted on the bus when {@link CacheManager#fetchSpaceInfo()} has a new {@link SpaceInfo}.
 */
public class SpaceFetchDoneEvent {
    public final SpaceInfo spaceInfo;

    public SpaceFetchDoneEvent(SpaceInfo spaceInfo) {
        this.spaceInfo = spaceInfo;
    }
}
