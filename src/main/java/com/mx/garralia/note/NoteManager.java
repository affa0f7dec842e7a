package com.mx.garralia.note;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mx.garralia.core.Interface.BackStackListener;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.note.collect.CollectHelper;
import com.mx.garralia.note.db.NoteDao;
import com.mx.garralia.note.db.NoteFolderHelper;
import com.mx.garralia.note.note.NoteActivity;

/**
 * Opens the note pages: in the NoteActivity that calls, or in a new one.
 */
public class NoteManager {

    /** The notes home. */
    public static void openNotes(Context context, boolean fromBrowser) {
        Bundle args = new Bundle();
        args.putBoolean("from_browser", fromBrowser);
        openPage(context, NoteActivity.PAGE_HOME, args);
    }

    /**
     * Pushes the page on the calling note activity, or starts a note activity with it. The
     * favorites page gets its folder row first.
     */
    public static void openPage(Context context, int pageId, Bundle args) {
        if (pageId == NoteActivity.PAGE_FAVORITES) {
            NoteDao.ensureSystemFolder(BrowserDatabase.getInstance().getCurrentDatabase(), NoteFolderHelper.FAVORITE_ID);
        }
        if (context instanceof NoteActivity) {
            ((BackStackListener) context).openPage(pageId, args);
            return;
        }
        Intent intent = new Intent(context, NoteActivity.class);
        intent.putExtra(NoteActivity.EXTRA_PAGE, pageId);
        if (args != null) {
            intent.putExtra(NoteActivity.EXTRA_ARGS, args);
        }
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void openNote(Context context, Note note) {
        openNote(context, note, null);
    }

    /** The editor for the note; keyword is the search that found it. */
    public static void openNote(Context context, Note note, String keyword) {
        Bundle args = new Bundle();
        args.putParcelable("note", note);
        if (keyword != null) {
            args.putString("keyword", keyword);
        }
        openPage(context, NoteActivity.PAGE_EDIT, args);
    }

    public static void openSearch(Context context) {
        openPage(context, NoteActivity.PAGE_SEARCH, null);
    }

    public static void openFavorites(Context context) {
        Bundle args = new Bundle();
        args.putString("parent_id", NoteFolderHelper.FAVORITE_ID);
        openPage(context, NoteActivity.PAGE_FAVORITES, args);
    }

    /** The editor for a new note in the folder last collected into. */
    public static void createNote(Context context) {
        createNoteInFolder(context, CollectHelper.getLastParentId(context));
    }

    public static void createNoteInFolder(Context context, String folderId) {
        Bundle args = new Bundle();
        args.putString("parent_id", folderId);
        openPage(context, NoteActivity.PAGE_EDIT, args);
    }
}
