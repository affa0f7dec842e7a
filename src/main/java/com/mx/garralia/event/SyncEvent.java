package com.mx.garralia.event;

import com.mx.garralia.syncutils.SyncResult;

/**
 * Result of one sync task: its id (the syncer's task type), SYNC_SUCCESS or SYNC_FAILED, and the
 * server state the syncer saw, if any.
 */
public class SyncEvent {
    public static final int SYNC_SUCCESS = 1;
    public static final int SYNC_FAILED = 2;

    private final int mSyncId;
    private final int mStatus;
    private final SyncResult mServerInfo;
    private final boolean mIsNeedUpdateUI;

    public SyncEvent(int syncId, int status) {
        this(syncId, status, null);
    }

    /**
     * Pages showing synced data reload after a successful sync.
     */
    public SyncEvent(int syncId, int status, SyncResult serverInfo) {
        mSyncId = syncId;
        mStatus = status;
        mServerInfo = serverInfo;
        mIsNeedUpdateUI = status == SYNC_SUCCESS;
    }

    public int getSyncId() {
        return mSyncId;
    }

    public int getStatus() {
        return mStatus;
    }

    public boolean getIsNeedUpdateUI() {
        return mIsNeedUpdateUI;
    }

    @Override
    public String toString() {
        return "SyncEvent{id=" + mSyncId + ", status=" + mStatus + ", needUpdateUI=" + mIsNeedUpdateUI
                + ", serverInfo=" + mServerInfo + "}";
    }
}
