package com.mx.garralia.note.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.utils.NoteContentManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The trash folder (00000002): a deleted note is moved into it and keeps its old folder id in lid,
 * so it can be restored there.
 */
public class NoteTrashDao {

    /** True when the note or folder id lies in the trash (of the current database). */
    public static boolean isInTrash(String id) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        String current = id;
        for (int depth = 0; depth < 64 && !TextUtils.isEmpty(current); depth++) {
            if (NoteFolderHelper.TRASH_ID.equals(current)) {
                return true;
            }
            Note note = NoteDao.getNote(db, current);
            if (note == null) {
                return false;
            }
            current = note.parentId;
        }
        return false;
    }

    /** Moves a note or folder into the trash. */
    public static boolean moveToTrash(SQLiteDatabase db, Note note) {
        // the trash folder row is made with the first note that goes into it
        NoteDao.ensureSystemFolder(db, NoteFolderHelper.TRASH_ID);
        ContentValues values = new ContentValues();
        values.put("lid", note.parentId);
        boolean result = NoteDao.updateNote(db, note.id, values)
                && NoteSyncDao.moveNote(db, note.id, note.parentId, NoteFolderHelper.TRASH_ID, 0);
        if (result) {
            note.lid = note.parentId;
            note.parentId = NoteFolderHelper.TRASH_ID;
        }
        return result;
    }

    /** Moves a note out of the trash into parentId (or, when empty, the folder it came from). */
    public static boolean restore(SQLiteDatabase db, Note note, String parentId) {
        String target = !TextUtils.isEmpty(parentId) ? parentId : note.lid;
        if (TextUtils.isEmpty(target) || !NoteDao.noteExists(db, target)) {
            target = NoteFolderHelper.ALL_ID;
        }
        boolean result = NoteSyncDao.moveNote(db, note.id, note.parentId, target, 0);
        if (result) {
            note.parentId = target;
        }
        return result;
    }

    /** Deletes a note or folder (with everything inside) for good. */
    public static void deleteForever(SQLiteDatabase db, Note note) {
        List<Note> pending = new ArrayList<Note>();
        pending.add(note);
        String userId = AccountManager.getInstance().getUserId();
        while (!pending.isEmpty()) {
            Note n = pending.remove(0);
            if (n.fileType == 0) {
                pending.addAll(NoteSyncDao.getChildren(db, n.id));
            }
            if (n.version == 0) {
                // never reached the server: nothing to push
                NoteDao.removeNote(db, n, userId);
            } else {
                ContentValues values = new ContentValues();
                values.put("status", 3);
                values.put("up", 1);
                NoteDao.updateNote(db, n.id, values);
                NoteContentManager.getInstance().deleteNoteFile(userId, n.id);
            }
        }
    }

    /**
     * Deletes for good what has lain in the trash for 30 days (run whenever the notes home is
     * shown, so what was just deleted can still be restored).
     */
    public static void cleanTrash(SQLiteDatabase db) {
        long expired = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000;
        for (Note note : NoteSyncDao.getChildren(db, NoteFolderHelper.TRASH_ID)) {
            if (note.updateTime < expired) {
                deleteForever(db, note);
            }
        }
    }
}
