package com.mx.garralia.note.note.callback;

import com.mx.garralia.syncutils.SyncResult;

/**
 * The outcome of uploading one note: the server's answer and how the sync finished (1 uploaded,
 * 3 failed).
 */
public class SyncOperationResult extends OperationResult {
    private final SyncResult syncResult;
    private int finishType;

    public SyncOperationResult(boolean success, SyncResult syncResult) {
        super(success);
        this.syncResult = syncResult;
    }

    public void setFinishType(int finishType) {
        this.finishType = finishType;
    }
}
