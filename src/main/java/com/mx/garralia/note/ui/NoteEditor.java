package com.mx.garralia.note.ui;

/**
 * The note editor page: the rich editor plus the note's title, url and folder lines.
 */
public interface NoteEditor extends RichEditor {
    void setNoteId(String noteId);

    void setUrl(String url);

    void setFolderName(String name);

    void setTitle(String title);

    /** Asks the page for the note; it answers with a NoteInfoEvent. */
    void requestNoteInfo(boolean requestContent);

    void setTitlePlaceHolder(String placeholder);

    void setUrlPlaceHolder(String placeholder);

    void setKeyWord(String keyword);

    void showLockIcon();

    void hideLockIcon();

    /** Loads the page of the note named noteName. */
    void onInfoChanged(String noteName, String noteAbstract);

    /** Keeps the caret above a bar of this height (px) at the bottom. */
    void setBottomOffset(int offset);
}
