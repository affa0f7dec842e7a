/*
 * Reads a typed value from the cursor's current row by column name. getColumnIndexOrThrow throws
 * IllegalArgumentException when the column does not exist.
 */
package com.mx.brisarex.db;

import android.database.Cursor;
import android.support.annotation.NonNull;

public final class DbUtils {

    private static final String TAG = "DbUtils";

    public static final String getString(@NonNull Cursor c, @NonNull String columnName) {
        return c.getString(c.getColumnIndexOrThrow(columnName));
    }

    public static final int getInt(@NonNull Cursor c, @NonNull String columnName) {
        return c.getInt(c.getColumnIndexOrThrow(columnName));
    }

    public static final long getLong(@NonNull Cursor c, @NonNull String columnName) {
        return c.getLong(c.getColumnIndexOrThrow(columnName));
    }
    
    public static final byte[] getBlob(@NonNull Cursor c, @NonNull String columnName) {
        return c.getBlob(c.getColumnIndexOrThrow(columnName));
    }
    
    /**
     * Booleans are stored as integers: only 1 reads as true, so 0, 2 or -1 all give false.
     */
    public static final boolean getBoolean(@NonNull Cursor c, @NonNull String columnName) {
        return 1 == getInt(c, columnName);
    }
}
