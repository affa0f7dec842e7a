package com.mx.garralia.note.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.mx.garralia.note.Note;

/**
 * Writes the in-memory state of a note back to its row.
 */
public class NoteStateDao {

    /** Stores every column of the note and marks it for the push. */
    public static boolean updateNote(SQLiteDatabase db, Note note) {
        note.updateTime = System.currentTimeMillis();
        note.localChange = 1;
        note.status = NoteDao.mergeStatus(note.status, note.version == 0 ? 1 : 2);
        ContentValues values = NoteDao.toValues(note);
        values.remove("id");
        return NoteDao.updateNote(db, note.id, values);
    }

    /** Moves the note into the trash. */
    public static boolean deleteNote(SQLiteDatabase db, Note note) {
        return NoteTrashDao.moveToTrash(db, note);
    }

    /** Stores the note and, with saveContent, its body held in note.content. */
    public static boolean updateNoteWithContent(SQLiteDatabase db, Note note, boolean saveContent) {
        if (saveContent) {
            NoteContentDao.saveContent(db, note, true);
        }
        return updateNote(db, note);
    }
}
