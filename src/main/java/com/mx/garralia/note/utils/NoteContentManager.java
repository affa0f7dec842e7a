/*
 * Stores note bodies as files in a per-user directory and keeps each note's database record in
 * step with those files. A note has a main file named by its id and may have a draft file named
 * with the temp_ prefix; each user also has one current_note file holding a serialized Note, and
 * anonymous bodies live in a shared anonymous_note directory. refreshNoteFileInfo and
 * updateNoteFileInfo copy three values onto a Note: file size, an upper-case MD5 hash, and a size
 * that counts text plus referenced image sizes. syncTempNotes runs offline recovery: it reads
 * current_note, deletes drafts for other ids, and merges the matching draft into the database
 * through syncNote and saveNoteContentToDb.
 */
package com.mx.garralia.note.utils;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.db.DatabaseMigrator;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.db.NoteDao;
import com.mx.garralia.note.db.NoteSyncDao;
import com.mx.garralia.note.sync.NoteMerger;
import com.mx.garralia.note.sync.NoteSync;
import com.mx.brisarex.utils.CryptoUtils;
import com.mx.brisarex.utils.FileUtils;
import com.mx.brisarex.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds no state besides constant fields; every path is rebuilt from AppConfig.filesPath and the
 * uid on each call.
 */
public class NoteContentManager {
    private static final String LOG_TAG = "NoteContentManager";
    /**
     * Appended to the uid to name the per-user directory, so uid "u1" maps to filesPath/u1_note.
     */
    private final String NOTE_DIR_SUFFIX = "_note";
    /**
     * A draft's file name is this prefix followed by the note id; syncTempNotes finds drafts by
     * this prefix.
     */
    private final String TEMP_FILE_PREFIX = "temp_";
    /**
     * The one file per user that holds the Note object written by saveCurrentNote and read back by
     * getCurrentNote.
     */
    private final String currentNoteFileName = "current_note";

    private static NoteContentManager sInstance = null;

    private NoteContentManager () {
    }

    /**
     * Created lazily on the first call, with no locking.
     */
    public static NoteContentManager getInstance () {
        if (sInstance == null) {
            sInstance = new NoteContentManager();
        }
        return sInstance;
    }

    /**
     * Creates the directory when it is missing, so every path getter below also creates it, even
     * when it is only used for a lookup or a delete.
     */
    public String getNoteDir(String uid) {
        String path = AppConfig.filesPath + File.separator + uid + NOTE_DIR_SUFFIX;

        if (!FileUtils.fileExists(path)) {
            FileUtils.createDir(path);
        }

        return path;
    }

    public String getNoteFilePath(String uid, String id) {
        return getNoteDir(uid) + File.separator + id;
    }

    public String getTempNoteFilePath(String uid, String id) {
        return getNoteDir(uid) + File.separator + TEMP_FILE_PREFIX + id;
    }

    public String getCurrentNoteFilePath(String uid) {
        return getNoteDir(uid) + File.separator + currentNoteFileName;
    }

    public String getAnonymousContent(String id) {
        // This directory is not keyed by uid, so all anonymous notes share it.
        String path = AppConfig.filesPath + File.separator + "anonymous_note";

        if (!FileUtils.fileExists(path)) {
            FileUtils.createDir(path);
        }

        path += File.separator + id;

        Logger.logDebug(LOG_TAG, "getContentBody:" + path);

        // Bytes are decoded with the platform default charset; a null read result becomes an empty
        // string.
        byte[] content = FileUtils.readBytes(path);
        String str = "";

        if (content != null) {
            str = new String(content);
        }

        return str;
    }

    public boolean saveAnonymousContent(String id, String content) {
        // An empty id writes nothing but still reports success.
        if (TextUtils.isEmpty(id)) {
            return true;
        }

        // Null content is written as an empty file rather than skipped.
        if (content == null) {
            content = "";
        }

        String path = AppConfig.filesPath + File.separator + "anonymous_note";

        if (!FileUtils.fileExists(path)) {
            FileUtils.createDir(path);
        }

        path += File.separator + id;

        Logger.logInfo(LOG_TAG, "saveAnonymousContent:" + path);

        return FileUtils.writeBytes(content.getBytes(), path);
    }

    public String getTempContentBody(String uid, String id) {
        String path = getTempNoteFilePath(uid, id);

        Logger.logDebug(LOG_TAG, "getTempContentBody:" + path);

        // A missing or unreadable draft gives an empty string, so callers cannot tell it apart
        // from an empty draft.
        byte[] bodyBytes = FileUtils.readBytes(path);

        if (bodyBytes != null) {
            return new String(bodyBytes);
        }

        return "";
    }

    public String getContentBodyString(String uid, String id) {
        // getContentBodyBytes may pass on null from FileUtils.readBytes; here null becomes an
        // empty string.
        byte[] bodyBytes = getContentBodyBytes(uid, id);

        if (bodyBytes != null) {
            return new String(bodyBytes);
        }

        return "";
    }

    public byte[] getContentBodyBytes(String uid, String id) {
        String path = getNoteFilePath(uid, id);

        Logger.logDebug(LOG_TAG, "getContentBody:" + path);

        return FileUtils.readBytes(path);
    }

    /**
     * get note's real size
     * size = text length + image sizes
     *
     * @param id
     */
    public long getContentSize(String uid, String id) {
        String path = getNoteFilePath(uid, id);
        File file = new File(path);
        // Returns 0 for a missing main file without reading anything.
        if (!file.exists()) {
            return 0;
        }
        String content = getContentBodyString(uid, id);
        return getContentLength(content);
    }

    /**
     * get content size, it is the content text length
     * plus the sizes of the images it references (the S_ value of each MXRES url)
     *
     * @param content
     * @return
     */
    public long getContentLength(String content) {
        long size = 0;

        // Null or empty content gives 0 before any image parsing.
        if (TextUtils.isEmpty(content)) {
            return 0;
        } else {
            size = content.length();
        }

        // Only urls kept by extractImageUrls are counted: those with MXRES after position 0, or
        // those starting with http.
        List<String> imgTags = NoteImageManager.getInstance().extractImageUrls(content);

        for (String img : imgTags) {
            if (!TextUtils.isEmpty(img)) {
                if (img.indexOf("MXRES") > 0) {
                    // The -S_ field is added as the image's size, so a 60-character body with one
                    // url carrying -S_2048- gives 60 + 2048 = 2108. A url that has MXRES but no
                    // -S_ field makes extractIntValue return -1, and that -1 is added as is.
                    size += NoteImageManager.getInstance().extractIntValue(img, "S");
                }
            }
        }

        return size;
    }

    public Note getCurrentNote(String uid) {
       FileInputStream in = null;
       ObjectInputStream os = null;
       Note note = null;

       // Java deserialization of one Note; a missing file or an unreadable object is caught, and
       // the method returns null.
       try {
           in = new FileInputStream(getCurrentNoteFilePath(uid));
           os = new ObjectInputStream(in);

           note = (Note)os.readObject();

           Logger.logDebug(LOG_TAG, "getCurrentNote:" + note.toString());

           os.close();
       } catch (IOException | ClassNotFoundException e) {
           e.printStackTrace();
       } finally {
           if (in != null) {
               try {
                   // The outer stream is closed in finally as well, so the file handle is released
                   // even when readObject throws.
                   in.close();
               } catch (IOException e) {
                   e.printStackTrace();
               }
           }
       }
        return note;
    }

    /**
     * write content body data to file
     *
     * @param uid
     * @param content
     * @param id
     * @return true when succeed
     */
    public boolean saveContentBody(String uid, String content, String id) {
        // Null becomes an empty file. refreshNoteFileInfo and updateNoteFileInfo treat a
        // zero-length file as having no checksum.
        if (content == null) {
            content = "";
        }
        String path = getNoteFilePath(uid, id);

        Logger.logDebug(LOG_TAG,"saveContentBody:" + path + " content:" + content);

        boolean result = FileUtils.writeBytes(content.getBytes(), path);

        return result;
    }

    public boolean saveTempContentBody(String uid, String content, String id) {
        if (content == null) {
            content = "";
        }
        String path = getTempNoteFilePath(uid, id);
        return FileUtils.writeBytes(content.getBytes(), path);
    }

    public boolean saveCurrentNote(String uid, Note note) {
        FileOutputStream out = null;
        ObjectOutputStream os = null;
        boolean isSuccess = false;

        // note must not be null, because toString is called before the try block.
        Logger.logDebug(LOG_TAG, "saveCurrentNote:"+note.toString());

        try {
            // Overwrites the user's single current_note file; the result is true only if both
            // writeObject and close complete.
            out = new FileOutputStream(getCurrentNoteFilePath(uid));
            os = new ObjectOutputStream(out);

            os.writeObject(note);
            os.close();
            isSuccess = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return isSuccess;
    }

    public boolean deleteNoteFile(String uid, String id) {
        String path = getNoteFilePath(uid, id);

        Logger.logDebug(LOG_TAG,"deleteNoteFile:" + path);

        return FileUtils.deleteFile(path);
    }

    public boolean deleteTempNoteFile(String uid, String id) {
        String path = getTempNoteFilePath(uid, id);

        Logger.logDebug(LOG_TAG,"deleteTempNoteFile:" + path);

        return FileUtils.deleteFile(path);
    }

    public boolean deleteCurrentNoteFile(String uid) {
        String path = getCurrentNoteFilePath(uid);

        return FileUtils.deleteFile(path);
    }

    /** True while an unsaved draft (temp file) of the note exists. */
    public boolean hasPendingContent(String uid, String id) {
        return new File(getTempNoteFilePath(uid, id)).exists();
    }

    /**
     * Only checks that the file exists, so an empty main file still counts as having a body.
     */
    public boolean hasContentBody(String uid, String id) {
        String path = getNoteFilePath(uid, id);

        Logger.logDebug(LOG_TAG, "getContentBody:" + path);

        return FileUtils.fileExists(path);
    }

    public boolean isNoteContentEmpty(SQLiteDatabase db, String uid, String id) {

        // Content counts as empty in three cases: no record exists, the record has no fileHash, or
        // it has a hash but the main file is missing.
        Note note = NoteDao.getNote(db,id);

        if (note != null && !TextUtils.isEmpty(note.fileHash)) {
            return !hasContentBody(uid,id);
        }

        return true;
    }

    /**
     * refresh file information
     *
     * @param uid
     * @param note
     * @param force : if true, update record, otherwise, return true if file changed
     * @return true: record changed
     */
    public boolean refreshNoteFileInfo(String uid, Note note, boolean force) {

        boolean hasChanged = false;
        String path = getNoteFilePath(uid, note.id);
        File file = new File(path);

        // A missing file is never reported as a change, and force then has no effect.
        if (!file.exists()) {
            return false;
        }

        long size = file.length();
        if (size == 0) {
            //there is no check sum
            if (note.status != 1 && !note.fileHash.equals("") && force) {
                note.fileHash = "";
                note.fileSize = 0;
                note.noteSize = 0;
            }
        } else {
            // The hash is upper-cased so it compares equal to the hashes stored by
            // updateNoteFileInfo and saveNoteContentToDb, which are upper-cased the same way.
            String md5 = CryptoUtils.getFileMd5(new File(path)).toUpperCase();

            //file changed
            if (md5 == null || note.status != 2 || !note.fileHash.equals(md5)) {
                // A status other than 2 is reported as changed even when the hashes match; force
                // then rewrites size, hash and noteSize from the file.
                hasChanged = true;

                if (force) {
                    note.fileSize = size;
                    note.fileHash = md5;
                    note.noteSize = getContentSize(uid, note.id);
                }
            }
        }
        return hasChanged;
    }

    /**
     *
     * @param oldNote
     * @param newNote
     * @return  1 if content changed compared to local note, otherwise 0
     */
    public int compareNoteContent(String uid, Note oldNote, Note newNote) {
        int result = 0;
        // Returns 0 whenever the old note has no local body, even when the two hashes differ.
        if (hasContentBody(uid,oldNote.id) && !oldNote.fileHash.equals(newNote.fileHash)) {
            result = 1;
        }
        return result;
    }

    /**
     * refresh the record in the memory
     *
     * @param uid
     * @param note
     */
    public void updateNoteFileInfo(String uid, Note note) {
        // Unlike refreshNoteFileInfo, this always overwrites the values from the file when it
        // exists, and it leaves the note untouched when the file is missing.
        String path = getNoteFilePath(uid, note.id);
        File file = new File(path);

        //file has not created
        if (!file.exists()) return;

        long size = file.length();

        note.fileSize = size;
        note.noteSize = getContentSize(uid, note.id);
        if (note.fileSize != 0) {
            //compute check sum
            note.fileHash = CryptoUtils.getFileMd5(new File(path)).toUpperCase();
        } else {
            note.fileHash = "";
        }
    }

    /**
     * checking whether content changed
     *
     * @param oldMD5
     * @param newMD5
     * @return return true if content changed
     */
    public boolean isContentChanged(String oldMD5, String newMD5) {
        //if one of them is not exists, the another is exists, or the two are not equal, return true
        if (((TextUtils.isEmpty(oldMD5) && !TextUtils.isEmpty(newMD5))
                || (!TextUtils.isEmpty(oldMD5) && TextUtils.isEmpty(newMD5)))
                || (!TextUtils.isEmpty(oldMD5) && !oldMD5.equals(newMD5))) {
            // Null and empty both count as absent, so (null, "") gives false. The comparison is
            // case-sensitive, so ("AB", "ab") gives true.
            return true;
        } else {
            return false;
        }
    }

    /**
     * save note content into database
     *
     * @param db
     * @param uid
     * @param localNote
     * @param noteId
     * @param noteValues
     * @return
     */
    private boolean saveNoteContentToDb(SQLiteDatabase db, String uid, Note localNote, String noteId, ContentValues noteValues, String oldNoteMD5) {
        boolean result = false;
        // The draft is read from noteId, but the body and record are written under localNote.id.
        // In the ctt 3 case in syncNote these two ids differ. With no draft the method writes
        // nothing and returns false.
        File file = new File(getTempNoteFilePath(uid, noteId));
        if (file.exists()) {
            String newNoteMD5 = CryptoUtils.getFileMd5(file).toUpperCase();
            String content = getTempContentBody(uid, noteId);
            boolean contentChanged = isContentChanged(oldNoteMD5, newNoteMD5);
            if (!contentChanged) {
                // When bit 1 of syncFlags is set, the content is treated as changed even when the
                // hashes match.
                if ((localNote.syncFlags & 1) > 0) {
                    contentChanged = true;
                }
            }
            if (!TextUtils.isEmpty(content)) {
                // A non-empty draft replaces the main file every time, but summary and "tu" are
                // recomputed only when the content changed.
                saveContentBody(uid, content, localNote.id);
                if (contentChanged) {
                    noteValues.put("summary", extractSummary(content));
                    noteValues.put("tu", NoteImageManager.getInstance().getFirstThumbnailUrl(content));
                }
            } else {
                // An empty draft deletes the main file and clears both summary and "tu".
                deleteNoteFile(uid, localNote.id);
                noteValues.put("summary", "");
                noteValues.put("tu", "");
            }
            if (localNote.entryType == 1) {
                // For entryType 1 with no url, "et" is reset to 0 together with an empty url.
                if (TextUtils.isEmpty(localNote.url)) {
                    noteValues.put("et", 0);
                    noteValues.put("url", "");
                } else {
                    noteValues.put("url", localNote.url);
                }
            }
            noteValues.put("ctt", localNote.conflictType);
            if (contentChanged) {
                // Changed content goes through NoteSyncDao.updateNoteContent. Unchanged content
                // updates the row directly with "ut" set to now, "up" set to 1, and the status
                // merged with 2.
                result = NoteSyncDao.updateNoteContent(db,localNote, noteValues);
            } else {
                noteValues.put("ut", System.currentTimeMillis());
                noteValues.put("up", 1);
                noteValues.put("status", NoteDao.mergeStatus(localNote.status, 2));
                result = NoteDao.updateNote(db, localNote.id, noteValues);
            }
        }
        return result;
    }

    private boolean syncNote(SQLiteDatabase db, String uid, Note offlineNote) {
        // No local record means the offline note is new and gets inserted; otherwise the draft is
        // merged into the existing record.
        Note localNote = NoteDao.getNote(db, offlineNote.id);
        Note lastSiblingNote;

        if (localNote == null) {
            // If the saved parent no longer exists, the note is placed under the note returned by
            // NoteUtils.getNoteOrDefault. When that returns null, the sync stops and returns
            // false, which keeps current_note on disk.
            if (!NoteDao.noteExists(db, offlineNote.parentId)) {
                lastSiblingNote = NoteUtils.getNoteOrDefault(db, null, true);
                if (lastSiblingNote == null) {
                    return false;
                }
                offlineNote.parentId = lastSiblingNote.id;
            }
            offlineNote.updateTime = System.currentTimeMillis();
            offlineNote.version = 1;
            // Status 1 stays as is with ctt 0, while status 0 or 2 becomes status 2 with ctt 2.
            if (offlineNote.status != 0 && offlineNote.status != 2) {
                offlineNote.conflictType = 0;
            } else {
                offlineNote.status = 2;
                offlineNote.conflictType = 2;
            }
            NoteSyncDao.insertNote(db, offlineNote, true);
            ContentValues values = new ContentValues();
            // Passing null as the old hash makes isContentChanged return true for any non-empty
            // draft hash, so summary and "tu" are filled in.
            saveNoteContentToDb(db, uid, offlineNote, offlineNote.id, values, null);
            FileUtils.copyFile(new File(getTempNoteFilePath(uid, offlineNote.id)), new File(getNoteFilePath(uid, offlineNote.id)));
        } else {
            offlineNote.conflictType = 0;
            String tempFilePath = getTempNoteFilePath(uid, offlineNote.id);
            // offlineId keeps the draft's original id, because the ctt 3 branch may replace
            // offlineNote.id; the draft is still read and deleted under offlineId.
            String offlineId = offlineNote.id;
            ContentValues values = new ContentValues();

            if (localNote.version != offlineNote.version && localNote.version != offlineNote.version) {
                // For other ctt values, conflict resolution runs only when the draft exists and
                // its hash differs from the local fileHash. The parent record must exist, because
                // its fileType is read without a null check.
                if (localNote.conflictType != 3) {
                    File tempFile = new File(tempFilePath);
                    if (tempFile.exists()) {
                        String newMD5 = CryptoUtils.getFileMd5(tempFile).toUpperCase();
                        if (!localNote.fileHash.equals(newMD5)) {
                            offlineNote.updateTime = System.currentTimeMillis();
                            NoteSync sync = new NoteSync(db, AccountManager.getInstance().findUserById(uid));
                            NoteMerger merger = new NoteMerger(sync, db, uid);
                            ContentValues conflictValues = new ContentValues();
                            merger.resolveConflict(conflictValues, offlineNote, localNote);
                            NoteDao.updateNote(db, localNote.id, conflictValues);
                            String parentId = offlineNote.parentId;
                            // A parent with fileType 0 is refreshed with refreshFolder; any other
                            // parent is refreshed with refreshFolderLevel at level 0.
                            if (NoteDao.getNote(db, parentId).fileType == 0) {
                                merger.refreshFolder(parentId);
                            } else {
                                merger.refreshFolderLevel(parentId, 0);
                            }
                        }
                    }
                } else {
                    // For ctt 3 the work moves to the note named by linkedId with every "***"
                    // removed, if that note is found. The offline note then takes its id and parent.
                    Note linkedNote = NoteDao.getNote(db, localNote.linkedId.replace("***", ""));
                    if (linkedNote != null) {
                        localNote = linkedNote;
                        offlineNote.id = localNote.id;
                        offlineNote.parentId = localNote.parentId;
                    }
                }
            }

            // title is written only when it differs from the local title; offlineNote.title must
            // not be null.
            if (!offlineNote.title.equals(localNote.title)) {
                //title changed
                values.put("title", offlineNote.title);
            }

            // The local, or linked, note's hash decides whether the content changed. The note is
            // moved only after a successful save and only when its parent differs.
            if (saveNoteContentToDb(db, uid, offlineNote, offlineId, values, localNote.fileHash)) {
                if (!offlineNote.parentId.equals(localNote.parentId)) {
                    NoteSyncDao.moveNote(db, offlineNote.id, localNote.parentId, offlineNote.parentId, 1);
                }
            }

            // The draft is deleted whether or not the save succeeded, and this branch always
            // returns true.
            FileUtils.deleteFile(tempFilePath);
        }
        return true;
    }

    public boolean syncTempNotes(SQLiteDatabase db, String uid) {
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // The prefix must be at position 0, so "temp_x" matches but "a_temp_x" does not.
                return name.indexOf(TEMP_FILE_PREFIX) == 0;
            }
        };

        File noteDir = new File(getNoteDir(uid));
        File[] tempFiles = noteDir.listFiles(filter);
        boolean result = true;
        String noteId;
        // Read once before the loop; only the draft whose id equals this note's id is synced, and
        // every other draft is deleted.
        Note offlineNote = getCurrentNote(uid);
        for (File file : tempFiles) {
            if (offlineNote == null) {
                file.delete();
            } else {
                // String.replace removes every occurrence of the prefix, not only the leading one.
                noteId = file.getName().replace(TEMP_FILE_PREFIX, "");
                if (!offlineNote.id.equals(noteId)) {
                    file.delete();
                } else {
                    result = syncNote(db, uid, offlineNote);
                }
            }
        }
        // With no drafts, or with no readable current_note, result stays true and current_note is
        // deleted.
        if (result) {
            deleteCurrentNoteFile(uid);
        }
        return result;
    }

    /**
     * Extract note summary, the maximum length is 100
     *
     * @param content
     * @return
     */
    public String extractSummary(String content) {

        String summary = "";
        if (TextUtils.isEmpty(content)) {
            return summary;
        }
        String tag = "<[^>]+>"; // 去掉所有html元素
        Pattern pattern = Pattern.compile(tag);
        Matcher matcher = pattern.matcher(content);
        if (matcher.find()) {
            // This loop only logs each tag. replaceAll then resets the matcher and rewrites the
            // whole input.
            do {
                Logger.logDebug(LOG_TAG, matcher.group());
            } while (matcher.find());
            // Spaces are stripped only when at least one tag was found, so plain text keeps its
            // spaces. Entities are decoded afterwards, so "&nbsp;" survives as a space.
            content = matcher.replaceAll("").replace(" ", "");
        }
        summary = content.replaceAll("\\n", "").replaceAll("\\t",
                "").replaceAll("&nbsp;", " ").replaceAll("&quot;", "\"")
                .replaceAll("&amp;", "&").replaceAll("&lt;", "<").replaceAll(
                        "&gt;", ">").replaceAll("&hellip;", "...").trim();

        // Truncation counts UTF-16 code units. For example, "<p>a b</p>&amp;" becomes "ab&".
        summary = summary.length() > 100 ? summary.substring(0, 100) : summary;
        return summary;
    }

    public String resolveLocalImages(String content) {

        String newContent = content;
        if (TextUtils.isEmpty(content)) {
            // Null or empty input is returned unchanged.
            return newContent;
        }

        List<String> urls = NoteImageManager.getInstance().extractImageUrls(content);

        for (String url : urls) {

            // Only urls that start with "file" and contain MXRES after position 0 are rewritten;
            // http urls are left as they are.
            if (url.indexOf("file") == 0) {
                if (url.indexOf("MXRES") > 0) {
                    String path = NoteImageManager.getInstance().extractResourceId(url);
                    // The resource id is swapped for the url that
                    // DatabaseMigrator.getImageUrlByHash returns. An empty result keeps the local
                    // url, and String.replace rewrites every copy of it in the body.
                    path = DatabaseMigrator.getImageUrlByHash(path);
                    if (!TextUtils.isEmpty(path)) {
                        content = content.replace(url, path);
                    }
                }
            }
        }

        // A body that is exactly one paragraph holding only a break is returned as an empty
        // string.
        if (content.equals("<p><br></p>")) {
            content = "";
        }

        return content;
    }

}
