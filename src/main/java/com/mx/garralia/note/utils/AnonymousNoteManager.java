package com.mx.garralia.note.utils;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mx.garralia.note.Note;

import java.nio.charset.Charset;

/**
 * Notes written while signed out keep their body in the guest folder until they are pushed from an
 * account for the first time.
 */
public class AnonymousNoteManager {
    private static AnonymousNoteManager sInstance;

    public static synchronized AnonymousNoteManager getInstance() {
        if (sInstance == null) {
            sInstance = new AnonymousNoteManager();
        }
        return sInstance;
    }

    /** True when the note's body is only in the guest folder, not yet in the account's. */
    public boolean isAnonymousNote(SQLiteDatabase db, String userId, Note note) {
        return note != null && note.accountType == 0
                && !TextUtils.isEmpty(NoteContentManager.getInstance().getAnonymousContent(note.id))
                && !NoteContentManager.getInstance().hasContentBody(userId, note.id);
    }

    /** The body of a note from the account's folder, or else from the guest folder. */
    public byte[] getContentBytes(String userId, String noteId) {
        NoteContentManager manager = NoteContentManager.getInstance();
        if (manager.hasContentBody(userId, noteId)) {
            return manager.getContentBodyBytes(userId, noteId);
        }
        String content = manager.getAnonymousContent(noteId);
        return content == null ? null : content.getBytes(Charset.forName("UTF-8"));
    }
}
