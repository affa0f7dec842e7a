package com.mx.garralia.note.db;

import android.database.sqlite.SQLiteDatabase;

import com.mx.garralia.note.Note;
import com.mx.garralia.note.utils.NoteContentManager;

/**
 * The body of a note, kept in the note's file (NoteContentManager) and summarized in its row.
 */
public class NoteContentDao {

    /**
     * Reads the body of the note into the returned string. With save, a body held in
     * note.content is written to the file first and the row's summary, sizes and hash updated.
     */
    public static String saveContent(SQLiteDatabase db, Note note, boolean save) {
        String userId = note.getUserId();
        NoteContentManager manager = NoteContentManager.getInstance();
        if (save && note.content != null && note.content.length() > 0) {
            manager.saveContentBody(userId, note.content, note.id);
            android.content.ContentValues values = new android.content.ContentValues();
            values.put("summary", manager.extractSummary(note.content));
            NoteSyncDao.updateNoteContent(db, note, values);
        }
        return manager.getContentBodyString(userId, note.id);
    }

    /** Deletes the body file of the note and clears the row's content fields. */
    public static boolean deleteContent(SQLiteDatabase db, Note note, String userId) {
        boolean deleted = NoteContentManager.getInstance().deleteNoteFile(userId, note.id);
        note.fileSize = 0;
        note.noteSize = 0;
        note.fileHash = "";
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("summary", "");
        values.put("tu", "");
        NoteSyncDao.updateNoteContent(db, note, values);
        return deleted;
    }
}
