package com.mx.garralia.note.note;

import com.mx.garralia.note.Note;

/**
 * Bus events of the notes pages and the note editor.
 */
public class NoteEvent {

    /** The notes of the current folder changed (a sync, a move, a delete). */
    public static class ListChanged {
    }

    /** The metadata of a note was pushed or pulled. */
    public static class DealMeta {
        public final String noteId;

        public DealMeta(String noteId) {
            this.noteId = noteId;
        }

        @Override
        public String toString() {
            return "DealMeta{" + noteId + "}";
        }
    }

    /** The folder shown by a list page changed. */
    public static class ParentFolderChanged {
        private final Note folder;

        public ParentFolderChanged(Note folder) {
            this.folder = folder;
        }

        public Note getFolder() {
            return folder;
        }
    }

    /** A folder was chosen in the folder picker for a note; tag names the page that opened it. */
    public static class ParentFolderSelectedEvent {
        private final Note folder;
        private final Note note;
        private final String tag;

        public ParentFolderSelectedEvent(Note folder, Note note, String tag) {
            this.folder = folder;
            this.note = note;
            this.tag = tag == null ? "" : tag;
        }

        public Note getFolder() {
            return folder;
        }

        /** The note the picker was opened for. */
        public Note getNote() {
            return note;
        }

        public String getTag() {
            return tag;
        }
    }

    /** A note was changed (restored, moved, edited) outside the page that shows it. */
    public static class NoteChangedEvent {
        private final Note note;

        public NoteChangedEvent(Note note) {
            this.note = note;
        }

        public Note getNote() {
            return note;
        }
    }

    /** The editor saved a note. */
    public static class NoteSavedEvent {
        private final Note note;

        public NoteSavedEvent(Note note) {
            this.note = note;
        }

        public Note getNote() {
            return note;
        }
    }

    /** A sync found a conflict on a note: type 3 made the copy conflictNoteId. */
    public static class NoteConflictEvent {
        private final String noteId;
        private final int type;
        private final String conflictNoteId;

        public NoteConflictEvent(String noteId, int type, String conflictNoteId) {
            this.noteId = noteId;
            this.type = type;
            this.conflictNoteId = conflictNoteId;
        }

        public String getNoteId() {
            return noteId;
        }

        public int getType() {
            return type;
        }

        public String getConflictNoteId() {
            return conflictNoteId;
        }
    }

    /** An image of a note was downloaded from oldPath (its url) to newPath. */
    public static class ReloadImageEvent {
        private final String oldPath;
        private final String newPath;

        public ReloadImageEvent(String oldPath, String newPath) {
            this.oldPath = oldPath;
            this.newPath = newPath;
        }

        public String getOldPath() {
            return oldPath;
        }

        public String getNewPath() {
            return newPath;
        }

        @Override
        public String toString() {
            return "ReloadImageEvent{" + oldPath + " -> " + newPath + "}";
        }
    }

    /** The editor page answered the request for the note (JSON with title, url and content). */
    public static class NoteInfoEvent {
        private final String data;

        public NoteInfoEvent(String data) {
            this.data = data;
        }

        public String getData() {
            return data;
        }
    }

    /** The folder line of the editor page was tapped. */
    public static class SelectNoteEvent {
    }

    /** A field of the editor page got the focus: "title", "url" or "editor". */
    public static class FocusEvent {
        public final String module;

        public FocusEvent(String module) {
            this.module = module == null ? "" : module;
        }
    }

    /** An image in the editor page was tapped. */
    public static class ImageClickEvent {
        public final String url;

        public ImageClickEvent(String url) {
            this.url = url;
        }
    }

    /** The formatting state at the caret changed (JSON of the active commands). */
    public static class CommandStateEvent {
        public final String state;

        public CommandStateEvent(String state) {
            this.state = state;
        }
    }
}
