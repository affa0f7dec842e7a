/*
 * Copies the guest session's notes from the default database into the current account's database
 * and reports the result on the event bus. importGuestNotes runs importTree for two fixed root
 * ids, the second only if the first succeeds, and then posts an ImportEvent with 1 or 0.
 * importTree walks each root breadth-first, inserting folders and notes the target lacks. Each
 * item is checked against the FolderStatus of its parent. The folderStatuses map is shared by both
 * trees and filled as folders are met, so a parent must be handled before its children.
 * finalizeNotes then carries the guest flags over.
 */
package com.mx.garralia.note.importer;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.event.ImportEvent;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.db.NoteDao;
import com.mx.garralia.note.db.NoteSyncDao;
import com.mx.garralia.note.db.NoteSyncFlags;
import com.mx.garralia.note.utils.NoteContentManager;
import com.mx.garralia.note.utils.NoteImageManager;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GuestNoteImporter {
    private final String TAG = "ImportGuestNote";
    /**
     * Keyed by folder id, this holds the FolderStatus that children are checked against. An item
     * whose parent has no entry stops the import.
     */
    private final Map<String, FolderStatus> folderStatuses = new HashMap<>();
    /**
     * Holds the ids of every folder and note this instance inserted.
     */
    private final Set<String> importedIds = new HashSet<>();

    public GuestNoteImporter() {
    }

    /**
     * import the guest notes into the current account and post an ImportEvent with the result.
     *
     * @return
     */
    public boolean importGuestNotes() {
        Logger.logInfo(TAG, "begin startImportGuestNote");

        // The guest bookmarks are handed to BookmarkUpgrader.exportAsync only while the
        // anonymous-import flag is unset.
        if (!BookmarkImportHelper.isAnonymousImported()) {
            new BookmarkUpgrader().exportAsync(BrowserDatabase.getInstance().getDefaultDatabase());
        }
        boolean importStatus = importTree("00000001-0000-0000-0000-000000000000");
        if (importStatus) {
            importStatus = importTree("00000002-0000-0000-0000-000000000000");
        }

        ImportEvent importEvent;
        if (importStatus) {
            importEvent = new ImportEvent(AccountManager.getInstance().getUserId(), "infobox", 1);
        } else {
            importEvent = new ImportEvent(AccountManager.getInstance().getUserId(), "infobox", 0);
        }
        MxBusProvider.getInstance().post(importEvent);

        Logger.logInfo(TAG, "end startImportGuestNote:" + importStatus);
        return importStatus;
    }

    /**
     * import the guest notes below the given root folder.
     *
     * @param pid
     * @return
     */
    private boolean importTree(String pid) {
        SQLiteDatabase guestDatabase = BrowserDatabase.getInstance().getDefaultDatabase();
        SQLiteDatabase database = BrowserDatabase.getInstance().getCurrentDatabase();

        String accountId = AccountManager.getInstance().getUserId();

        // the folders whose children are still to be imported.
        List<String> pending = new LinkedList<>();

        FolderStatus folderStatus;

        pending.add(pid);

        folderStatus = new FolderStatus();
        folderStatus.noteId = pid;
        folderStatus.isRoot = true;
        // The root must already exist in the target database. Otherwise this tree fails, the
        // second tree is skipped, and importGuestNotes posts 0.
        Note root = NoteDao.getNote(database, pid);
        if (null == root) {
            return false;
        }

        // count is the target root's existing child count. A value of 0 means the account's root
        // was empty, and that decides the sync flag for items placed under it.
        folderStatus.count = root.childCount;
        folderStatuses.put(pid, folderStatus);

        boolean status = true;

        Note note;
        List<Note> list;
        while (pending.size() > 0) {
            list = NoteSyncDao.getChildren(guestDatabase, pending.remove(0));
            // Children are visited from the last one in the list to the first.
            for (int k = list.size() - 1; k >= 0; k--) {
                note = list.get(k);
                if (note.fileType == 1) {
                    status = importNote(guestDatabase, database, note, accountId);
                } else if (note.fileType == 0) {
                    // The folder is queued before it is imported. If its import fails, both loops
                    // break, so its queued children are never read.
                    pending.add(note.id);
                    status = importFolder(guestDatabase, database, note);
                }

                if (!status) {
                    break;
                }
            }

            if (!status) {
                break;
            }
        }

        // Flags are copied only when the whole walk succeeded.
        if (status) {
            status = finalizeNotes(guestDatabase, database);
        }
        return status;
    }

    private boolean importFolder(SQLiteDatabase guestDatabase, SQLiteDatabase database, Note note) {
        boolean status = true;
        FolderStatus parentFolderStatus;
        FolderStatus folderStatus;
        // A folder already in the target is not inserted again. Instead it is registered as
        // root-like with its own child count, so its children are imported under it and its count
        // decides their flag.
        if (NoteDao.noteExists(database, note.id)) {
            folderStatus = new FolderStatus();
            folderStatus.noteId = note.id;
            folderStatus.isRoot = true;

            Note alreadyNote = NoteDao.getNote(database, note.id);

            folderStatus.count = alreadyNote.childCount;
            folderStatuses.put(note.id, folderStatus);

            return status;
        }

        parentFolderStatus = folderStatuses.get(note.parentId);
        if (null == parentFolderStatus) {
            status = false;
            Logger.logInfo(TAG, "importFolder: folderStatus:" + note.toString());
            return status;
        }

        note.localChange = 1;
        note.title = NoteDao.getUniqueTitle(database, note.title, note.parentId, note.id);
        note.updateTime = System.currentTimeMillis();
        note.hiddenFlag = 0;

        status = NoteSyncDao.insertNote(database, note, true);
        if (status) {
            folderStatus = new FolderStatus();
            folderStatus.noteId = note.id;
            folderStatus.isRoot = false;
            folderStatus.count = note.childCount;
            // The new folder maps to its parent's record, not to the one just built, so its
            // children are checked with that record's isRoot and count. Example: under a root with
            // count 0, every item in the new subtree gets the sync flag.
            folderStatuses.put(note.id, parentFolderStatus);

            if (parentFolderStatus.isRoot && parentFolderStatus.count == 0) {
                NoteSyncFlags.setFlag(database, note, true);
            }
            importedIds.add(note.id);
        } else {
            Logger.logInfo(TAG, "importFolder: insert:" + note.toString());
        }
        return status;
    }

    private boolean importNote(SQLiteDatabase guestDatabase, SQLiteDatabase database, Note note, String accountId) {
        boolean status = true;
        FolderStatus parentFolderStatus;
        // A note already in the target is skipped and counts as success.
        if (NoteDao.noteExists(database, note.id)) {
            return status;
        }

        parentFolderStatus = folderStatuses.get(note.parentId);
        if (null == parentFolderStatus) {
            status = false;
            Logger.logInfo(TAG, "importNote: folderStatus:" + note.toString());
            return status;
        }

        note.localChange = 1;
        note.updateTime = System.currentTimeMillis();

        // The body is copied from the anonymous store into the account before the row is inserted,
        // and its images are sent for upload. An empty body copies nothing.
        String newContent = NoteContentManager.getInstance().getAnonymousContent(note.id);
        if (!TextUtils.isEmpty(newContent)) {
            NoteContentManager.getInstance().saveContentBody(accountId, newContent, note.id);

            // force upload
            NoteImageManager.getInstance().uploadImages(AccountManager.getInstance().getUserId(), newContent, note.id);
        }

        status = NoteSyncDao.insertNote(database, note, true);
        if (status) {
            // This follows the same rule as for folders: a parent record that is a root with count
            // 0 sets the sync flag to true.
            if (parentFolderStatus.isRoot && parentFolderStatus.count == 0) {
                NoteSyncFlags.setFlag(database, note, true);
            }
            importedIds.add(note.id);
        } else {
            Logger.logInfo(TAG, "importNote: insert:" + note.toString());
        }
        return status;
    }

    /**
     * copy the flags of the guest notes to the imported notes.
     *
     * @return
     */
    private boolean finalizeNotes(SQLiteDatabase guestDatabase, SQLiteDatabase database) {
        // For each note flagged in the guest database, the note with the same id in the target
        // gets setFlag(false), unless it is already flagged there. The method returns true in
        // every case.
        List<Note> list = NoteSyncFlags.getFlaggedNotes(guestDatabase);
        Note note;
        for (int i = 0; i < list.size(); i++) {
            note = NoteDao.getNote(database, list.get(i).id);
            if (!NoteSyncFlags.isFlagged(database, note)) {
                NoteSyncFlags.setFlag(database, note, false);
            }
        }
        return true;
    }

    /**
     * count holds the child count read from the target database when the record was made. isRoot
     * marks the records for roots and for folders that already existed.
     */
    class FolderStatus {
        public String noteId;

        public boolean isRoot;

        public int count;
    }
}
