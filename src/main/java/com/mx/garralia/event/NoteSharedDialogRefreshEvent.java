package com.mx.garralia.event;

/**
 * The page behind an open share/collect dialog has a new title.
 */
public class NoteSharedDialogRefreshEvent {
    public String mTitle;

    public NoteSharedDialogRefreshEvent(String title) {
        mTitle = title;
    }
}
