package com.mx.garralia.note.note.callback;

/**
 * The outcome of a note operation.
 */
public class OperationResult {
    private final boolean success;

    public OperationResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
