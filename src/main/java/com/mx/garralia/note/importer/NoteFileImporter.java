package com.mx.garralia.note.importer;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.db.DatabaseMigrator;
import com.mx.garralia.note.db.NoteDao;
import com.mx.garralia.note.utils.NoteContentManager;
import com.mx.garralia.note.utils.NoteImageManager;
import com.mx.brisarex.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Moves note images into an account's folder and removes note data files that are left over from a
 * previous import.
 */
public class NoteFileImporter {
    /**
     * Moves the images of the given note to the account and deletes images that are no longer used.
     *
     * @param uid
     * @param accountId
     */
    public void cleanupStaleNotes(String uid, String accountId) {
        String imageId, noteId;

        // Each image of note uid is first reassigned to the account. Its file is deleted only when
        // getImageUsers then returns an empty list.
        List<DatabaseMigrator.ImageTask> list = DatabaseMigrator.getNoteImages(uid);
        for (DatabaseMigrator.ImageTask t : list) {
            imageId = t.imageId;
            noteId = t.noteId;

            DatabaseMigrator.updateImageAccount(imageId, noteId, accountId);
            List<String> sharedList = DatabaseMigrator.getImageUsers(imageId);
            if (sharedList.size() == 0) {
                NoteImageManager.getInstance().deleteImage(imageId);
            }
        }
    }

    /**
     * Prepares the note database and folder of the current account and moves the pending images into it.
     *
     * @return
     */
    public boolean importAccountNotes() {
        String accountId = AccountManager.getInstance().getUserId();
        SQLiteDatabase database = BrowserDatabase.getInstance().getCurrentDatabase();

        NoteDao.prepareImport(database);
        NoteDao.prepareDatabase(database);

        String accountDir = NoteContentManager.getInstance().getNoteDir(accountId);
        // The folder is emptied before the moves below, so any file left in it afterwards came
        // from those moves.
        FileUtils.cleanDirectory(new File(accountDir));

        List<DatabaseMigrator.ImageTask> list = DatabaseMigrator.getImagesToMigrate(accountId);
        for (DatabaseMigrator.ImageTask t : list) {
            String imageId = t.imageId;
            String noteId = t.noteId;

            DatabaseMigrator.updateImageAccount(imageId, noteId, accountId);
            // An image that cannot be moved into the account folder is deleted rather than left
            // where it was.
            if (!DatabaseMigrator.moveImageToAccount(imageId, accountId)) {// move into account folder
                NoteImageManager.getInstance().deleteImage(imageId);
            }
        }
        // Always returns true; failures in the steps above are not reported.
        return true;
    }

    /**
     * import the notes inside the account folder.
     *
     * @param accountId
     * @return
     */
    public boolean importNotesFromFolder(String accountId) {
        // Downloads are cancelled before files in the account folder are deleted.
        OfflineDownloader.getInstance().cancel();

        SQLiteDatabase database = BrowserDatabase.getInstance().getCurrentDatabase();
        List<String> list = queryUnimportedIds(database);

        File accountFolder = new File(NoteContentManager.getInstance().getNoteDir(accountId));
        String[] dataFiles = accountFolder.list();
        for (int j = 0; j < dataFiles.length; j++) {
            String name = dataFiles[j];

            // 36 is the length of a hyphenated UUID string. Other names are deleted and, with no
            // continue, still go through the cleanup below. UUID names in the unimported list are
            // kept untouched.
            if (name.length() != 36) {
                NoteContentManager.getInstance().deleteNoteFile(accountId, name);
            } else if (list.contains(name)) {
                continue;
            }

            // remove the stale data
            cleanupStaleNotes(name, accountId);
            // remove the data file.
            NoteContentManager.getInstance().deleteNoteFile(accountId, name);

            // reset the download flag
            ContentValues cv = new ContentValues();
            // Sets download to 0 so the note no longer counts as downloaded once its data file is
            // gone.
            cv.put("download", 0);
            NoteDao.updateNote(database, name, cv);
        }

        // update the account id and relative path
        List<DatabaseMigrator.ImageTask> images = DatabaseMigrator.getImagesToMigrate(accountId);
        for (DatabaseMigrator.ImageTask t : images) {
            // Images that belong to notes still waiting to be imported are left where they are.
            if (!list.contains(t.noteId)) {
                DatabaseMigrator.updateImageAccount(t.imageId, t.noteId, accountId);

                if (!DatabaseMigrator.moveImageToAccount(t.imageId, accountId)) {
                    // move into account folder
                    NoteImageManager.getInstance().deleteImage(t.imageId);
                }
            }
        }

        NoteDao.finishImport(database);
        return true;
    }

    /**
     * Collects ids of notes with ft = 1, status 1 or 2, and et not 9. A null db uses the current
     * database. The cursor is closed after it is read.
     */
    private List<String> queryUnimportedIds(SQLiteDatabase db) {
        if (db == null) {
            db = BrowserDatabase.getInstance().getCurrentDatabase();
        }
        String selection = "ft = ? and (status = ? or status = ? ) and et != ?";
        Cursor cursor = NoteDao.queryNotes(db, selection, new String[]{"1", "1", "2", "9"}, null, null);

        String id;
        int status;
        int marked;
        List<String> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            id = cursor.getString(cursor.getColumnIndex("id"));
            status = cursor.getInt(cursor.getColumnIndex("status"));
            marked = cursor.getInt(cursor.getColumnIndex("mc"));
            list.add(id);
        }
        cursor.close();
        return list;
    }

    /** Clears the notes of the guest (anonymous) session. */
    public void clearAnonymousNotes() {
        clearUserNotes("anonymous");
    }

    /**
     * Deletes every note of the user (rows and body files; the shared image store stays); the
     * fixed folders are made again, empty. The server copy stays, so the next full sync brings the notes back.
     */
    public void clearUserNotes(String uid) {
        OfflineDownloader.getInstance().cancel();
        SQLiteDatabase database = BrowserDatabase.getInstance().getUserDatabase(uid);
        database.delete("note", null, null);
        FileUtils.cleanDirectory(new File(NoteContentManager.getInstance().getNoteDir(uid)));
        NoteDao.ensureSystemFolder(database, "00000001-0000-0000-0000-000000000000");
        NoteDao.ensureSystemFolder(database, "00000002-0000-0000-0000-000000000000");
    }
}
