package com.mx.garralia.note.note;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.intent.BrowserNavigator;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.db.NoteDao;
import com.mx.garralia.note.db.NoteTrashDao;
import com.mx.garralia.note.note.callback.MainThreadRunner;
import com.mx.garralia.note.note.callback.OperationListener;
import com.mx.garralia.note.note.callback.OperationResult;
import com.mx.garralia.note.sync.NoteSync;
import com.mx.brisarex.worker.BackgroundExecutor;

/**
 * Changes of notes made from the lists, run off the UI thread; the listener hears the result on
 * the main thread and the lists are told to refresh. Each change starts a sync.
 */
public class NoteOperations {

    /** Moves the note (or folder, with its content) into the trash. */
    public static void moveToTrash(Activity activity, final Note note, final OperationListener listener) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
                boolean result = NoteTrashDao.moveToTrash(db, note);
                finish(result, listener);
            }
        });
    }

    /** Deletes the note from the trash for good (the server copy with the next sync). */
    public static void deleteForever(Activity activity, final Note note, final OperationListener listener) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                NoteTrashDao.deleteForever(BrowserDatabase.getInstance().getCurrentDatabase(), note);
                finish(true, listener);
            }
        });
    }

    /** Gives a folder a new title (made unique among its siblings). */
    public static void renameFolder(final Note folder, final String title, final OperationListener listener) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
                String unique = NoteDao.getUniqueTitle(db, title, folder.parentId, folder.id);
                ContentValues values = new ContentValues();
                values.put("title", unique);
                boolean result = NoteDao.updateNote(db, folder.id, values);
                if (result) {
                    folder.title = unique;
                    NoteDao.markModified(db, folder.id);
                }
                finish(result, listener);
            }
        });
    }

    private static void finish(boolean result, OperationListener listener) {
        BrowserNavigator.postEventOnUi(new NoteEvent.ListChanged());
        MainThreadRunner.notifyListener(listener, new OperationResult(result));
        if (result) {
            NoteSync.startSync(0L, false);
        }
    }
}
