package com.mx.garralia.note.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.mx.garralia.note.Note;

import java.util.List;

/**
 * The "new" badge of a note or folder (column sm) and the marks that make a row part of the next
 * push.
 */
public class NoteSyncFlags {

    public static void setFlag(SQLiteDatabase db, Note note, boolean flag) {
        if (note == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("sm", flag ? 1 : 0);
        NoteDao.updateNote(db, note.id, values);
        note.showBadge = flag;
    }

    public static boolean isFlagged(SQLiteDatabase db, Note note) {
        if (note == null) {
            return false;
        }
        Note stored = NoteDao.getNote(db, note.id);
        return stored != null && stored.showBadge;
    }

    public static List<Note> getFlaggedNotes(SQLiteDatabase db) {
        return NoteDao.queryList(db, "n.sm = 1", null, null);
    }

    /**
     * Marks the note (and with withParent its folder) so that the next sync pushes it: new rows
     * without a server version stay new, the others become modified.
     */
    public static void markForSync(SQLiteDatabase db, Note note, boolean withParent) {
        if (note == null) {
            return;
        }
        NoteDao.markModified(db, note.id);
        if (withParent && note.parentId != null) {
            NoteDao.markModified(db, note.parentId);
        }
    }
}
