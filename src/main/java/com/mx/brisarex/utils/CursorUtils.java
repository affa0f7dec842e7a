package com.mx.brisarex.utils;

import android.database.Cursor;

/**
 * Cursor helpers.
 */
public class CursorUtils {

    /**
     * Closes the cursor unless it is null or already closed.
     */
    public static void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
