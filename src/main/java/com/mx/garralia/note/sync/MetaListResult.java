package com.mx.garralia.note.sync;

import com.mx.garralia.note.Note;
import com.mx.garralia.syncutils.SyncResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of the metadata requests: one note (meta), a page of notes (metas, search), whether more
 * pages follow and the server's current version.
 */
public class MetaListResult extends SyncResult {
    private List<Note> notes = new ArrayList<Note>();
    private Note note;
    private boolean more;
    private int curVersion = -1;

    public List<Note> getNotes() {
        return notes;
    }

    public void setNotes(List<Note> notes) {
        this.notes = notes;
    }

    public Note getNote() {
        return note;
    }

    /** The single note of a "meta" answer; its server version becomes the result's version. */
    public void setNote(Note note) {
        this.note = note;
        if (note != null) {
            setVersion(note.version);
        }
    }

    public boolean hasMore() {
        return more;
    }

    public void setMore(boolean more) {
        this.more = more;
    }

    public int getCurVersion() {
        return curVersion;
    }

    public void setCurVersion(int curVersion) {
        this.curVersion = curVersion;
    }
}
