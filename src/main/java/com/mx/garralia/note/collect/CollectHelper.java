/*
 * Picks a collector implementation for a note by its entry type, and keeps the folder last used
 * for collecting in shared preferences. The collectors write the saved parent id after they
 * resolve a parent. getLastParentId reads it back and checks it against the current database
 * before offering it again.
 */
package com.mx.garralia.note.collect;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.db.NoteDao;
import com.mx.garralia.note.db.NoteTrashDao;
import com.mx.garralia.note.collect.impl.CollectAbstract;
import com.mx.garralia.note.collect.impl.CollectImageImpl;
import com.mx.garralia.note.collect.impl.CollectNoteImpl;
import com.mx.garralia.note.collect.impl.CollectReadModeImpl;
import com.mx.garralia.note.collect.impl.CollectWebShotImpl;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.PreferenceUtils;

public class CollectHelper {

	/**
	 * Entry type 1 maps to the plain note collector, 2 and 3 to the read-mode collector, 5 to the
	 * page screenshot collector and 6 to the image collector. Any other type, such as 4, returns
	 * null, so callers must check the result.
	 */
	public static CollectAbstract createCollector(Note note) {
		CollectAbstract collect = null;
		if (note.entryType == 1) {
			collect = new CollectNoteImpl(note);
		} else if (note.entryType == 2
				|| note.entryType == 3) {
			collect = new CollectReadModeImpl(note);
		} else if (note.entryType == 5) {
			collect = new CollectWebShotImpl(note);
		} else if (note.entryType == 6) {
			collect = new CollectImageImpl(note);
		}
		return collect;
	}

	public static void saveLastParentId(String parentId) {
		PreferenceUtils.putString(AppContext.getAppContext(), "note_last_parent_id", parentId);
	}

	public static String getLastParentId(Context context) {
        SharedPreferences preferences = PreferenceUtils.getPreferences(context);
        String parentId = preferences.getString("note_last_parent_id", null);
        // Returns an empty string when no id was stored, when the note no longer exists, or when
        // it sits in the trash. A deleted or trashed folder is therefore not offered again.
        if (TextUtils.isEmpty(parentId))
            parentId = "";
        else {
            Note note = NoteDao.getNote(BrowserDatabase.getInstance().getCurrentDatabase(), parentId);
            if (null == note) {
                parentId = "";
            } else if (NoteTrashDao.isInTrash(note.id)) {
                parentId = "";
            } else {
                parentId = note.id;
            }
        }
        return parentId;
    }
}
