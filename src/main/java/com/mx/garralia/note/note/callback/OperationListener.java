package com.mx.garralia.note.note.callback;

/**
 * Told on the main thread when a note operation (save, move, delete, restore, upload) finished.
 */
public interface OperationListener {
    void onResult(OperationResult result);
}
