package com.mx.garralia.note.note;

import com.mx.garralia.note.Note;

/**
 * A note in a tree list, with its depth (1 for the top level).
 */
public class NoteItem {
    private final Note note;
    private int level;

    public NoteItem(Note note) {
        this.note = note;
    }

    public Note getNote() {
        return note;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
