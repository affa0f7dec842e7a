package com.mx.garralia.note.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.utils.NoteContentManager;
import com.mx.brisarex.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the note table (see BrowserDatabase): reading, writing and the queries of the push.
 * A null database means the current user's database.
 */
public class NoteDao {
    private static final String LOG_TAG = "NoteDao";
    public static final String TABLE = "note";

    /** Columns plus the live child count of folders (not deleted children). */
    private static final String SELECT = "SELECT n.*, (SELECT COUNT(*) FROM note c WHERE c.pid = n.id AND c.status != 3) AS cnum FROM note n";

    private static SQLiteDatabase db(SQLiteDatabase db) {
        return db != null ? db : BrowserDatabase.getInstance().getCurrentDatabase();
    }

    /** Creates the note tables of a user database when they do not exist. */
    public static void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS note(id VARCHAR[40] PRIMARY KEY, pid VARCHAR[40], lid VARCHAR[40],"
                + " ot INTEGER DEFAULT 0, ft INTEGER DEFAULT 0, et INTEGER DEFAULT 0, title TEXT, url TEXT, summary TEXT,"
                + " tu TEXT, fs LONG, ns LONG, fh TEXT, ct LONG, ut LONG, lvt LONG, cp INTEGER DEFAULT 1,"
                + " up INTEGER DEFAULT 1, pos INTEGER DEFAULT 0, usn INTEGER, status INTEGER, mc INTEGER DEFAULT 0,"
                + " ctt INTEGER DEFAULT 0, ctsd VARCHAR[40], download INTEGER DEFAULT 0, num INTEGER DEFAULT 0,"
                + " vt INTEGER DEFAULT 0, sm INTEGER DEFAULT 0, an INTEGER DEFAULT 0, df INTEGER DEFAULT 0,"
                + " of INTEGER DEFAULT 0);");
        db.execSQL("CREATE TABLE IF NOT EXISTS note_resource(id INTEGER PRIMARY KEY AUTOINCREMENT, nid VARCHAR[40],"
                + " lu TEXT, mu TEXT, sru TEXT, upload INTEGER, download INTEGER, length INT, url TEXT, tu INTEGER,"
                + " type INTEGER, png VARCHAR[255]);");
        db.execSQL("CREATE INDEX IF NOT EXISTS index_parent_id ON note (pid)");
    }

    /** After the of, lvt and vt columns were added: rows get their update time as visit time. */
    public static void migrateData(SQLiteDatabase db) {
        db.execSQL("UPDATE note SET lvt = ut WHERE lvt IS NULL OR lvt = 0");
    }

    public static Note fromCursor(Cursor c) {
        Note n = new Note();
        n.id = str(c, "id");
        n.parentId = str(c, "pid");
        n.lid = str(c, "lid");
        n.openType = num(c, "ot");
        n.fileType = num(c, "ft");
        n.entryType = num(c, "et");
        n.title = str(c, "title");
        n.url = str(c, "url");
        n.summary = str(c, "summary");
        n.thumbUrl = str(c, "tu");
        n.fileSize = c.getLong(c.getColumnIndex("fs"));
        n.noteSize = c.getLong(c.getColumnIndex("ns"));
        n.fileHash = str(c, "fh");
        n.createTime = c.getLong(c.getColumnIndex("ct"));
        n.updateTime = c.getLong(c.getColumnIndex("ut"));
        n.visitTime = c.getLong(c.getColumnIndex("lvt"));
        n.contentStatus = num(c, "cp");
        n.localChange = num(c, "up");
        n.position = num(c, "pos");
        n.version = num(c, "usn");
        n.status = num(c, "status");
        n.syncFlags = num(c, "mc");
        n.conflictType = num(c, "ctt");
        n.linkedId = str(c, "ctsd");
        n.downloadState = num(c, "download");
        int cnum = c.getColumnIndex("cnum");
        n.childCount = cnum >= 0 ? c.getInt(cnum) : num(c, "num");
        n.visitCount = num(c, "vt");
        n.showBadge = num(c, "sm") != 0;
        n.accountType = num(c, "an");
        n.defaultFlag = num(c, "df");
        n.downOffline = num(c, "of") != 0;
        return n;
    }

    private static String str(Cursor c, String column) {
        String value = c.getString(c.getColumnIndex(column));
        return value != null ? value : "";
    }

    private static int num(Cursor c, String column) {
        return c.getInt(c.getColumnIndex(column));
    }

    public static ContentValues toValues(Note n) {
        ContentValues v = new ContentValues();
        v.put("id", n.id);
        v.put("pid", n.parentId);
        v.put("lid", n.lid);
        v.put("ot", n.openType);
        v.put("ft", n.fileType);
        v.put("et", n.entryType);
        v.put("title", n.title);
        v.put("url", n.url);
        v.put("summary", n.summary);
        v.put("tu", n.thumbUrl);
        v.put("fs", n.fileSize);
        v.put("ns", n.noteSize);
        v.put("fh", n.fileHash);
        v.put("ct", n.createTime);
        v.put("ut", n.updateTime);
        v.put("lvt", n.visitTime);
        v.put("cp", n.contentStatus);
        v.put("up", n.localChange);
        v.put("pos", n.position);
        v.put("usn", n.version);
        v.put("status", n.status);
        v.put("mc", n.syncFlags);
        v.put("ctt", n.conflictType);
        v.put("ctsd", n.linkedId);
        v.put("download", n.downloadState);
        v.put("num", n.childCount);
        v.put("vt", n.visitCount);
        v.put("sm", n.showBadge ? 1 : 0);
        v.put("an", n.accountType);
        v.put("df", n.defaultFlag);
        v.put("of", n.downOffline ? 1 : 0);
        return v;
    }

    /** The rows of a query made with {@link #SELECT}. */
    public static List<Note> queryList(SQLiteDatabase db, String where, String[] args, String order) {
        List<Note> list = new ArrayList<Note>();
        String sql = SELECT + (where != null ? " WHERE " + where : "") + (order != null ? " ORDER BY " + order : "");
        Cursor c = db(db).rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                list.add(fromCursor(c));
            }
        } finally {
            c.close();
        }
        return list;
    }

    public static Note getNote(SQLiteDatabase db, String id) {
        if (id == null) {
            return null;
        }
        List<Note> list = queryList(db, "n.id = ?", new String[]{id}, null);
        return list.isEmpty() ? null : list.get(0);
    }

    /** A folder by id; null when the id is missing or names a note. */
    public static Note getFolder(SQLiteDatabase db, String id) {
        Note note = getNote(db, id);
        return note != null && note.fileType == 0 ? note : null;
    }

    public static boolean noteExists(SQLiteDatabase db, String id) {
        if (TextUtils.isEmpty(id)) {
            return false;
        }
        Cursor c = db(db).rawQuery("SELECT 1 FROM note WHERE id = ? AND status != 3", new String[]{id});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    public static boolean insertNote(SQLiteDatabase db, Note note) {
        if (TextUtils.isEmpty(note.id)) {
            note.id = Note.newId();
        }
        long row = db(db).insertWithOnConflict(TABLE, null, toValues(note), SQLiteDatabase.CONFLICT_REPLACE);
        if (row == -1) {
            Logger.logError(LOG_TAG, "insert failed: " + note);
        }
        return row != -1;
    }

    public static boolean updateNote(SQLiteDatabase db, String id, ContentValues values) {
        return db(db).update(TABLE, values, "id = ?", new String[]{id}) > 0;
    }

    public static Cursor queryNotes(SQLiteDatabase db, String selection, String[] args, String groupBy, String orderBy) {
        return db(db).query(TABLE, null, selection, args, groupBy, null, orderBy);
    }

    /** Children of a folder of one file type (0 folders, 1 notes), not deleted, in order. */
    public static List<Note> queryChildren(SQLiteDatabase db, String parentId, int fileType) {
        return queryList(db, "n.pid = ? AND n.ft = ? AND n.status != 3",
                new String[]{parentId, String.valueOf(fileType)}, "n.pos ASC, n.ut DESC");
    }

    /** Folders kept offline. */
    public static List<Note> queryOfflineFolders(SQLiteDatabase db) {
        return queryList(db, "n.ft = 0 AND n.of = 1 AND n.status != 3", null, "n.pos ASC");
    }

    /**
     * A title that no sibling of parentId (other than the row excludeId) has: the title itself, or
     * the title with " (2)", " (3)" ... appended.
     */
    public static String getUniqueTitle(SQLiteDatabase db, String title, String parentId, String excludeId) {
        String candidate = title;
        int index = 2;
        while (true) {
            Cursor c = db(db).rawQuery("SELECT 1 FROM note WHERE pid = ? AND title = ? AND id != ? AND status != 3",
                    new String[]{parentId, candidate, excludeId == null ? "" : excludeId});
            boolean taken;
            try {
                taken = c.moveToFirst();
            } finally {
                c.close();
            }
            if (!taken) {
                return candidate;
            }
            candidate = title + " (" + index++ + ")";
        }
    }

    /** Folders (with status) whose metadata has to be pushed. */
    public static List<Note> getMetaPushNotes(SQLiteDatabase db, int status) {
        return queryList(db, "n.ft = 0 AND n.status = ?", new String[]{String.valueOf(status)}, "n.ct ASC");
    }

    /** Notes (with status) to push; their content is checked by the push. */
    public static List<Note> getContentPushNotes(SQLiteDatabase db, int status) {
        return queryList(db, "n.ft = 1 AND n.status = ? AND n.et != 9", new String[]{String.valueOf(status)}, "n.ct ASC");
    }

    /** Notes (with status) of entry type 9, whose body is not kept here: only their metadata is pushed. */
    public static List<Note> getPendingNotes(SQLiteDatabase db, int status) {
        return queryList(db, "n.ft = 1 AND n.status = ? AND n.et = 9",
                new String[]{String.valueOf(status)}, "n.ct ASC");
    }

    /** Number of rows not yet pushed. */
    public static int getChangeCount(SQLiteDatabase db) {
        Cursor c = db(db).rawQuery("SELECT COUNT(*) FROM note WHERE status != 0", null);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * Before a full pull: every row counts as not on the server (version 0), rows deleted locally
     * are dropped, the others are pushed again as new.
     */
    public static void resetSyncState(SQLiteDatabase db) {
        db = db(db);
        db.delete(TABLE, "status = 3", null);
        ContentValues v = new ContentValues();
        v.put("usn", 0);
        v.put("status", 1);
        v.put("up", 1);
        db.update(TABLE, v, null, null);
        ContentValues content = new ContentValues();
        content.put("cp", 1);
        db.update(TABLE, content, "ft = 1", null);
    }

    /** Recreates a system folder that a pull or a delete removed. */
    public static void ensureSystemFolder(SQLiteDatabase db, String id) {
        if (getNote(db, id) == null) {
            Note folder = Note.createFolder(id, "00000000-0000-0000-0000-000000000000",
                    NoteFolderHelper.getSystemFolderTitle(id), 0);
            folder.status = 0;
            insertNote(db, folder);
        } else {
            ContentValues v = new ContentValues();
            v.put("status", 0);
            v.put("ft", 0);
            db(db).update(TABLE, v, "id = ? AND status = 3", new String[]{id});
        }
    }

    /** Deletes the row and its body file for good (after the server confirmed the delete). */
    public static void removeNote(SQLiteDatabase db, Note note, String userId) {
        db(db).delete(TABLE, "id = ?", new String[]{note.id});
        NoteContentManager.getInstance().deleteNoteFile(userId, note.id);
    }

    /** Marks a row as changed so the next sync pushes it. */
    public static void markModified(SQLiteDatabase db, String id) {
        db(db).execSQL("UPDATE note SET status = CASE WHEN status = 3 THEN 3"
                + " WHEN status = 1 OR usn = 0 OR usn IS NULL THEN 1 ELSE 2 END, up = 1, ut = ? WHERE id = ?",
                new Object[]{System.currentTimeMillis(), id});
    }

    /** The status after a change of kind newStatus: new rows stay new, deleted rows stay deleted. */
    public static int mergeStatus(int oldStatus, int newStatus) {
        if (oldStatus == 1 && newStatus == 2) {
            return 1;
        }
        if (oldStatus == 3) {
            return 3;
        }
        return newStatus;
    }

    /** Before files are imported into the account: no note counts as downloaded. */
    public static void prepareImport(SQLiteDatabase db) {
        ContentValues v = new ContentValues();
        v.put("download", 0);
        db(db).update(TABLE, v, null, null);
    }

    public static void prepareDatabase(SQLiteDatabase db) {
        createTables(db(db));
    }

    /** After files were imported: notes with a body file get their content pushed again. */
    public static void finishImport(SQLiteDatabase db) {
        db(db).execSQL("UPDATE note SET cp = 1, up = 1 WHERE ft = 1 AND status != 0");
    }

    /** Notes (not folders) under parentId and its subfolders. */
    public static int countNotes(SQLiteDatabase db, String parentId) {
        int count = 0;
        List<String> pending = new ArrayList<String>();
        pending.add(parentId);
        while (!pending.isEmpty()) {
            String pid = pending.remove(0);
            for (Note child : NoteSyncDao.getChildren(db, pid)) {
                if (child.fileType == 0) {
                    pending.add(child.id);
                } else {
                    count++;
                }
            }
        }
        return count;
    }

    /** Url notes under parentId and its subfolders. */
    public static int countBookmarks(SQLiteDatabase db, String parentId) {
        int count = 0;
        List<String> pending = new ArrayList<String>();
        pending.add(parentId);
        while (!pending.isEmpty()) {
            String pid = pending.remove(0);
            for (Note child : NoteSyncDao.getChildren(db, pid)) {
                if (child.fileType == 0) {
                    pending.add(child.id);
                } else if (child.entryType == 1) {
                    count++;
                }
            }
        }
        return count;
    }
}
