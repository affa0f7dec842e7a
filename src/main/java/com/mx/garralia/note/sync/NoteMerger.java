package com.mx.garralia.note.sync;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mx.garralia.intent.BrowserNavigator;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.db.NoteDao;
import com.mx.garralia.note.db.NoteSyncDao;
import com.mx.garralia.note.note.NoteEvent;
import com.mx.garralia.note.utils.NoteContentManager;
import com.mx.garralia.syncutils.SyncResult;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.FileUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.utils.PreferenceUtils;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Brings the server's notes into the local database: pages of metadata since the local version,
 * the content of changed notes, and conflicts between local and server changes.
 */
public class NoteMerger {
    private static final String LOG_TAG = "NoteMerger";
    /** Server entries with this op were deleted on the server. */
    private static final int OP_DELETED = 3;

    private final NoteSync sync;
    private final SQLiteDatabase db;
    private final String userId;

    public NoteMerger(NoteSync sync, SQLiteDatabase db, String userId) {
        this.sync = sync;
        this.db = db;
        this.userId = userId;
    }

    /**
     * Pulls every page of metadata newer than the local version and applies it. With full the
     * local version was reset first, so all server notes come. Returns false when a page fails.
     */
    public boolean pullServerData(boolean full) {
        Logger.logInfo(LOG_TAG, "pullServerData full:" + full + " from:" + sync.getLocalVersion());
        int pages = 0;
        while (!sync.isCancelled()) {
            MetaListResult result = NoteSyncHelper.fetchMetas(sync);
            if (!result.isSuccess()) {
                Logger.logError(LOG_TAG, "fetchMetas failed: " + result);
                return false;
            }
            int maxVersion = sync.getLocalVersion();
            for (Note serverNote : result.getNotes()) {
                applyServerNote(serverNote);
                maxVersion = Math.max(maxVersion, serverNote.version);
            }
            if (!result.hasMore() && result.getCurVersion() > maxVersion) {
                maxVersion = result.getCurVersion();
            }
            sync.saveVersion(maxVersion);
            pages++;
            if (!result.hasMore() || result.getNotes().isEmpty()) {
                break;
            }
        }
        PreferenceUtils.putBoolean(AppContext.getAppContext(), userId + "note_has_deal_after_pulldata", false);
        refreshFolder("00000001-0000-0000-0000-000000000000");
        Logger.logInfo(LOG_TAG, "pullServerData pages:" + pages + " version:" + sync.getLocalVersion());
        return !sync.isCancelled();
    }

    /**
     * After a pull: fetches the content of pulled notes that has not arrived yet, then marks the
     * pull as handled so the next upload step imports and merges.
     */
    public boolean processAfterPull() {
        boolean ret = true;
        List<Note> notes = NoteDao.queryList(db, "n.ft = 1 AND n.status = 0 AND n.fs > 0", null, null);
        for (Note note : notes) {
            if (sync.isCancelled()) {
                return false;
            }
            if (!NoteContentManager.getInstance().hasContentBody(userId, note.id)) {
                ret &= downloadContent(note);
            }
        }
        PreferenceUtils.putBoolean(AppContext.getAppContext(), userId + "note_has_deal_after_pulldata", true);
        return ret;
    }

    /**
     * After imports filled the table: folders that now share a title with a sibling are renamed,
     * so the server accepts them.
     */
    public void mergeLocalNotes() {
        List<Note> folders = NoteDao.queryList(db, "n.ft = 0 AND n.status != 3", null, "n.ct ASC");
        for (Note folder : folders) {
            String title = NoteDao.getUniqueTitle(db, folder.title, folder.parentId, folder.id);
            if (!title.equals(folder.title)) {
                ContentValues values = new ContentValues();
                values.put("title", title);
                NoteDao.updateNote(db, folder.id, values);
                NoteDao.markModified(db, folder.id);
            }
        }
    }

    /** Brings one note up to the server's state (metadata and content). */
    public SyncResult merge(Note note, boolean withContent) {
        MetaListResult result = NoteSyncHelper.fetchMeta(sync, note);
        if (result.isSuccess() && result.getNote() != null) {
            Note serverNote = result.getNote();
            applyServerNote(serverNote);
            if (withContent && serverNote.fileType == 1 && serverNote.fileSize > 0) {
                Note stored = NoteDao.getNote(db, serverNote.id);
                if (stored != null && !downloadContent(stored)) {
                    result.setRetCode(SyncResult.CODE_NO_RESPONSE);
                }
            }
        }
        return result;
    }

    /** Pushes one note now (metadata and content) and stores the server's version. */
    public UploadResult upload(Note note, boolean withContent) {
        UploadResult result = new UploadResult();
        NotePushData push = new NotePushData(sync, db, userId);
        boolean ok;
        if (withContent && note.fileType == 1 && note.status != 3) {
            ok = push.pushNoteContent(note);
        } else {
            ok = push.pushContentList(Collections.singletonList(note));
        }
        Note stored = NoteDao.getNote(db, note.id);
        result.setRetCode(ok ? 0 : SyncResult.CODE_NO_RESPONSE);
        result.setVersion(stored != null ? stored.version : note.version);
        result.setRemoteId(note.id);
        refreshFolder(note.parentId);
        return result;
    }

    /**
     * An offline edit met a local change of the same note: the offline version is kept as a
     * conflict copy (ctt 3, linked to the note by its id) next to the note, which is
     * marked to be confirmed (ctt 4) through values.
     */
    public void resolveConflict(ContentValues values, Note offlineNote, Note localNote) {
        Note copy = offlineNote.copy();
        copy.id = Note.newId();
        copy.parentId = localNote.parentId;
        copy.conflictType = 3;
        copy.linkedId = localNote.id;
        copy.updateTime = System.currentTimeMillis();
        NoteContentManager manager = NoteContentManager.getInstance();
        File temp = new File(manager.getTempNoteFilePath(userId, offlineNote.id));
        if (temp.exists()) {
            FileUtils.copyFile(temp, new File(manager.getNoteFilePath(userId, copy.id)));
            manager.updateNoteFileInfo(userId, copy);
        }
        NoteSyncDao.insertNote(db, copy, true);
        values.put("ctt", 4);
        values.put("ctsd", copy.id);
        BrowserNavigator.postEventOnUi(new NoteEvent.NoteConflictEvent(localNote.id, 3, copy.id));
    }

    /** Tells the pages that the folder's list changed. */
    public void refreshFolder(String folderId) {
        BrowserNavigator.postEventOnUi(new NoteEvent.ListChanged());
        Note folder = NoteDao.getNote(db, folderId);
        if (folder != null) {
            BrowserNavigator.postEventOnUi(new NoteEvent.ParentFolderChanged(folder));
        }
    }

    /** Refreshes the folder and its parents, up to depth levels above it (0: all of them). */
    public void refreshFolderLevel(String folderId, int depth) {
        String id = folderId;
        int level = 0;
        while (!TextUtils.isEmpty(id) && (depth == 0 || level <= depth) && level < 64) {
            refreshFolder(id);
            Note folder = NoteDao.getNote(db, id);
            id = folder != null ? folder.parentId : null;
            level++;
        }
    }

    /** Applies one server entry to the local row. */
    private void applyServerNote(Note serverNote) {
        if (TextUtils.isEmpty(serverNote.id)) {
            return;
        }
        Note local = NoteDao.getNote(db, serverNote.id);
        if (serverNote.opType == OP_DELETED) {
            if (local != null && (local.status == 0 || local.status == 3)) {
                NoteDao.removeNote(db, local, userId);
            } else if (local != null) {
                // changed here after the server deleted it: it goes back as a new note
                ContentValues values = new ContentValues();
                values.put("status", 1);
                values.put("usn", 0);
                NoteDao.updateNote(db, local.id, values);
            }
            return;
        }
        if (local == null) {
            serverNote.status = 0;
            serverNote.localChange = 0;
            serverNote.contentStatus = 0;
            serverNote.syncFlags = 0;
            serverNote.downloadState = 0;
            if (serverNote.updateTime == 0) {
                serverNote.updateTime = serverNote.createTime;
            }
            NoteDao.insertNote(db, serverNote);
            if (serverNote.fileType == 1 && serverNote.fileSize > 0) {
                downloadContent(serverNote);
            }
            BrowserNavigator.postEventOnUi(new NoteEvent.DealMeta(serverNote.id));
            return;
        }
        if (local.status == 0) {
            boolean contentChanged = !TextUtils.equals(local.fileHash, serverNote.fileHash);
            ContentValues values = serverValues(serverNote);
            NoteDao.updateNote(db, local.id, values);
            if (serverNote.fileType == 1 && contentChanged) {
                if (serverNote.fileSize > 0) {
                    downloadContent(NoteDao.getNote(db, local.id));
                } else {
                    NoteContentManager.getInstance().deleteNoteFile(userId, local.id);
                }
            }
        } else if (serverNote.version > local.version) {
            // Both sides changed: the local change wins and is pushed on top of the server's
            // version; the user is asked to confirm it.
            ContentValues values = new ContentValues();
            values.put("usn", serverNote.version);
            values.put("ctt", 4);
            NoteDao.updateNote(db, local.id, values);
            BrowserNavigator.postEventOnUi(new NoteEvent.NoteConflictEvent(local.id, 4, local.id));
        }
        BrowserNavigator.postEventOnUi(new NoteEvent.DealMeta(serverNote.id));
    }

    private ContentValues serverValues(Note n) {
        ContentValues v = new ContentValues();
        v.put("pid", n.parentId);
        v.put("title", n.title);
        v.put("ft", n.fileType);
        v.put("et", n.entryType);
        v.put("summary", n.summary);
        v.put("fh", n.fileHash);
        v.put("fs", n.fileSize);
        v.put("ns", n.noteSize);
        v.put("ct", n.createTime);
        v.put("ut", n.updateTime);
        v.put("url", n.url);
        v.put("tu", n.thumbUrl);
        v.put("ot", n.openType);
        v.put("lid", n.lid);
        v.put("usn", n.version);
        v.put("status", 0);
        v.put("up", 0);
        v.put("cp", 0);
        return v;
    }

    /** Downloads the body of the note into its file (pre_dl, dl_blk ..., end_dl). */
    private boolean downloadContent(Note note) {
        UploadResult pre = NoteSyncHelper.preDownload(note, sync);
        if (!pre.isSuccess()) {
            Logger.logError(LOG_TAG, "preDownload failed: " + pre);
            return false;
        }
        if (pre.getEntry() == null) {
            pre.setEntry(note);
        }
        NoteContentManager manager = NoteContentManager.getInstance();
        String path = manager.getNoteFilePath(userId, note.id);
        new File(path).getParentFile().mkdirs();
        UploadResult blocks = NoteSyncHelper.downloadFile(pre, sync, path);
        NoteSyncHelper.endDownload(pre, sync);
        if (!blocks.isSuccess()) {
            Logger.logError(LOG_TAG, "download failed: " + blocks);
            return false;
        }
        manager.updateNoteFileInfo(userId, note);
        ContentValues values = new ContentValues();
        values.put("download", 3);
        values.put("summary", manager.extractSummary(manager.getContentBodyString(userId, note.id)));
        NoteDao.updateNote(db, note.id, values);
        return true;
    }
}
