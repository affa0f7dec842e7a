/*
 * Recognizes the fixed folder ids and gives each its display title from the string resources;
 * NoteDao.ensureSystemFolder uses the title when it recreates a missing fixed folder.
 */
package com.mx.garralia.note.db;

import com.mx.garralia.R;
import com.mx.brisarex.utils.AppContext;

/**
 * The fixed folders: 00000000 the root, 00000001 all notes, 00000002 the trash, 00000003 the
 * favorites.
 */
public class NoteFolderHelper {
    public static final String ROOT_ID = "00000000-0000-0000-0000-000000000000";
    public static final String ALL_ID = "00000001-0000-0000-0000-000000000000";
    public static final String TRASH_ID = "00000002-0000-0000-0000-000000000000";
    public static final String FAVORITE_ID = "00000003-0000-0000-0000-000000000000";

    public static boolean isSystemFolder(String id) {
        // The pattern accepts any digit in the eighth place, so ten ids count as fixed, not only
        // the four constants.
        return id != null && id.matches("0000000[0-9]-0000-0000-0000-000000000000");
    }

    public static String getSystemFolderTitle(String id) {
        if (ALL_ID.equals(id)) {
            return AppContext.getString(R.string.note_folder_all);
        } else if (TRASH_ID.equals(id)) {
            return AppContext.getString(R.string.note_folder_trash);
        } else if (FAVORITE_ID.equals(id)) {
            return AppContext.getString(R.string.note_folder_favorite);
        }
        // The root id and every other id fall back to the default folder title.
        return AppContext.getString(R.string.note_default_folder_title);
    }
}
