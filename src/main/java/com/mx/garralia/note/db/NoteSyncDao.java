package com.mx.garralia.note.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.mx.garralia.note.Note;
import com.mx.garralia.note.utils.NoteContentManager;

import java.util.List;

/**
 * Writes of the note table that change what the next sync pushes.
 */
public class NoteSyncDao {

    /**
     * All children of a folder that are not deleted: folders first, then notes, in order. The
     * favorites folder holds the favorites wherever they are.
     */
    public static List<Note> getChildren(SQLiteDatabase db, String parentId) {
        if (NoteFolderHelper.FAVORITE_ID.equals(parentId)) {
            // the favorites folder shows every favorite (ot = 1) outside the trash
            return NoteDao.queryList(db, "n.ot = 1 AND n.status != 3 AND n.pid != ? AND n.id != ?",
                    new String[]{NoteFolderHelper.TRASH_ID, parentId}, "n.ft ASC, n.ut DESC");
        }
        return NoteDao.queryList(db, "n.pid = ? AND n.status != 3", new String[]{parentId},
                "n.ft ASC, n.pos ASC, n.ut DESC");
    }

    /**
     * Inserts the note. With asNew the row counts as created here: status 1 (new), no server
     * version, metadata and content to push.
     */
    public static boolean insertNote(SQLiteDatabase db, Note note, boolean asNew) {
        if (asNew) {
            note.status = 1;
            note.version = 0;
            note.localChange = 1;
            note.contentStatus = note.fileType == 1 ? 1 : 0;
            if (note.fileType == 1) {
                // sizes and hash of a body written before the row
                NoteContentManager.getInstance().updateNoteFileInfo(note.getUserId(), note);
            }
        }
        return NoteDao.insertNote(db, note);
    }

    /**
     * Saves changed content values of a note, with the sizes and hash of its body file, and marks
     * its content for the push.
     */
    public static boolean updateNoteContent(SQLiteDatabase db, Note note, ContentValues values) {
        NoteContentManager.getInstance().updateNoteFileInfo(note.getUserId(), note);
        values.put("fs", note.fileSize);
        values.put("ns", note.noteSize);
        values.put("fh", note.fileHash);
        values.put("ut", System.currentTimeMillis());
        values.put("up", 1);
        values.put("cp", 1);
        values.put("mc", note.syncFlags | 1);
        values.put("status", NoteDao.mergeStatus(note.status, 2));
        return NoteDao.updateNote(db, note.id, values);
    }

    /**
     * Moves a note from oldParentId to newParentId at position among its new siblings; the note is
     * marked modified (its parent id is pushed).
     */
    public static boolean moveNote(SQLiteDatabase db, String id, String oldParentId, String newParentId, int position) {
        ContentValues values = new ContentValues();
        values.put("pid", newParentId);
        values.put("pos", position);
        boolean result = NoteDao.updateNote(db, id, values);
        if (result) {
            NoteDao.markModified(db, id);
        }
        return result;
    }

    /**
     * After the server accepted a create or a modify (or answered with its version): the note and
     * its row take the server's version; the row counts as synced unless it was changed again
     * while the push ran.
     */
    public static boolean updateSyncedNote(SQLiteDatabase db, Note note, int version) {
        note.version = version;
        Note current = NoteDao.getNote(db, note.id);
        ContentValues values = new ContentValues();
        values.put("usn", version);
        values.put("ctt", 0);
        if (current == null || current.updateTime <= note.updateTime) {
            values.put("status", 0);
            values.put("up", 0);
            values.put("cp", 0);
            values.put("mc", 0);
        } else {
            values.put("status", 2);
        }
        return NoteDao.updateNote(db, note.id, values);
    }
}
