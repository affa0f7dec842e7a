package com.calsano.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.mx.brisarex.utils.CursorUtils;

import java.io.File;

/**
 * Where game APKs are kept, and the file path behind a content URI of a finished download.
 */
public final class FileUtil {
    /** Folder of the game APKs, relative to the external storage root. */
    private static final String APK_GAME_DIR = "mge" + File.separator + "games";

    private FileUtil() {
    }

    /** Full path of the game APK folder on the external storage, without a trailing separator. */
    public static String getApkGameRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + APK_GAME_DIR;
    }

    /** The game APK folder relative to the external storage root (the part after the SD card path). */
    public static String getApkGameRootAfterSDCard() {
        return APK_GAME_DIR;
    }

    /** The "_data" column (file path) of the content URI's row, or null when there is none. */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        final String column = "_data";
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(column));
            }
        } finally {
            CursorUtils.closeCursor(cursor);
        }
        return null;
    }
}
