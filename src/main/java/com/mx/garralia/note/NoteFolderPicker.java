package com.mx.garralia.note;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;

import com.mx.garralia.R;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.note.db.NoteDao;
import com.mx.garralia.note.db.NoteFolderHelper;
import com.mx.garralia.note.note.NoteEvent;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.worker.BackgroundExecutor;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses the folder of a note: a list of all folders (indented by depth). The choice is posted
 * as a ParentFolderSelectedEvent with the tag of the page that opened the picker.
 */
public class NoteFolderPicker {
    /**
     * Shows the folders. A folder cannot go into itself or below itself, so that subtree is left
     * out; the trash is never offered. current, when given, is shown checked. mode: 0 a new note,
     * 1 a note that is moved, 2 a note restored from the trash.
     */
    public static void open(final Activity activity, final Note note, final Note current, final String tag, final int mode) {
        if (activity == null) {
            return;
        }
        final SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final List<Note> folders = new ArrayList<Note>();
                final List<String> labels = new ArrayList<String>();
                Note root = NoteDao.getFolder(db, NoteFolderHelper.ALL_ID);
                if (root == null) {
                    root = NoteUtils.getNoteOrDefault(db, NoteFolderHelper.ALL_ID, true);
                }
                if (root != null) {
                    addFolder(db, root, note, 0, folders, labels);
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        show(activity, note, current, tag, mode, folders, labels);
                    }
                });
            }
        });
    }

    private static void addFolder(SQLiteDatabase db, Note folder, Note note, int depth, List<Note> folders, List<String> labels) {
        if (note != null && note.fileType == 0 && folder.id.equals(note.id)) {
            return;
        }
        if (NoteFolderHelper.TRASH_ID.equals(folder.id)) {
            return;
        }
        StringBuilder label = new StringBuilder();
        for (int i = 0; i < depth; i++) {
            label.append("    ");
        }
        label.append(NoteUtils.getFolderTitle(folder));
        folders.add(folder);
        labels.add(label.toString());
        for (Note child : NoteDao.queryChildren(db, folder.id, 0)) {
            addFolder(db, child, note, depth + 1, folders, labels);
        }
    }

    private static void show(Activity activity, final Note note, Note current, final String tag, int mode,
                             final List<Note> folders, List<String> labels) {
        if (activity.isFinishing() || folders.isEmpty()) {
            return;
        }
        int checked = -1;
        // A note restored from the trash starts at the folder it came from.
        String currentId = current != null ? current.id
                : (note == null ? null : (mode == 2 ? note.lid : note.parentId));
        for (int i = 0; i < folders.size(); i++) {
            if (folders.get(i).id.equals(currentId)) {
                checked = i;
            }
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.note_choose_folder_title)
                .setSingleChoiceItems(labels.toArray(new String[labels.size()]), checked,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                MxBusProvider.getInstance().post(
                                        new NoteEvent.ParentFolderSelectedEvent(folders.get(which), note, tag));
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
