package com.mx.garralia.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.note.utils.NoteContentManager;
import com.mx.garralia.note.utils.NoteImageManager;
import com.mx.brisarex.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Note images in the common database: one row per image in {@code resource} (keyed by the image's
 * hash, which is also its file name and resource id) and the image-note-user links in
 * {@code resource_note}. {@link #migrate(SQLiteDatabase)} moves the per-user {@code note_resource}
 * rows of older versions into these tables.
 */
public class DatabaseMigrator {
    private static final String LOG_TAG = "DatabaseMigrator";

    private static final String RESOURCE = DatabaseConstants.RESOURCE_TABLE;
    private static final String RESOURCE_NOTE = DatabaseConstants.RESOURCE_NOTE_TABLE;

    /** Resource type of images. */
    public static final int TYPE_IMAGE = 10;

    /** One row of the resource table. */
    public static class ImageDownloadResult {
        /** Row id; 0 until stored. */
        public long id;
        /** lu: the local resource tag (file//...MXRES_hash-...). */
        public String localUrl = "";
        /** mu: the url of the uploaded copy on the server. */
        public String mirrorUrl = "";
        /** sru: where the image came from (web url or local file path). */
        public String url = "";
        /** The image's hash: its file name in the note image folder and its resource id. */
        public String hash = "";
        /** download: 0 done, 2 failed. */
        public int downloadState;
        /** ds: the HTTP code of the download, -1 for none. */
        public int downloadCode = -1;
        public long fileSize;
        public int resType = TYPE_IMAGE;
        public String mimeType = "";
        /** Download priority of new records (not stored). */
        public int priority;

        public ImageDownloadResult setFields(String localUrl, String mirrorUrl, String url, String hash) {
            this.localUrl = localUrl;
            this.mirrorUrl = mirrorUrl;
            this.url = url;
            this.hash = hash;
            return this;
        }

        ContentValues toValues() {
            ContentValues values = new ContentValues();
            values.put("lu", localUrl);
            values.put("mu", mirrorUrl);
            values.put("sru", url);
            values.put("download", downloadState);
            values.put("ds", downloadCode);
            values.put("length", fileSize);
            values.put("hash", hash);
            values.put("type", resType);
            values.put("mine", mimeType);
            return values;
        }

        static ImageDownloadResult fromCursor(Cursor c) {
            ImageDownloadResult r = new ImageDownloadResult();
            r.id = c.getLong(c.getColumnIndex("id"));
            r.localUrl = c.getString(c.getColumnIndex("lu"));
            r.mirrorUrl = c.getString(c.getColumnIndex("mu"));
            r.url = c.getString(c.getColumnIndex("sru"));
            r.downloadState = c.getInt(c.getColumnIndex("download"));
            r.downloadCode = c.getInt(c.getColumnIndex("ds"));
            r.fileSize = c.getLong(c.getColumnIndex("length"));
            r.hash = c.getString(c.getColumnIndex("hash"));
            r.resType = c.getInt(c.getColumnIndex("type"));
            r.mimeType = c.getString(c.getColumnIndex("mine"));
            return r;
        }

        @Override
        public String toString() {
            return "ImageDownloadResult{id=" + id + ", lu=" + localUrl + ", mu=" + mirrorUrl + ", sru=" + url
                    + ", hash=" + hash + ", state=" + downloadState + ", code=" + downloadCode + "}";
        }
    }

    /** An image to fetch or move: which image, for which note and user. */
    public static class ImageTask {
        public String imageId;
        public String noteId;
        /** The user id whose note folder holds the note. */
        public String noteDir;
        public String url;
        public String referer;
        public String userId;
    }

    private static SQLiteDatabase db() {
        return BrowserDatabase.getInstance().getCommonDatabase();
    }

    private static ImageDownloadResult queryOne(String where, String... args) {
        Cursor c = null;
        try {
            c = db().query(RESOURCE, null, where, args, null, null, "id DESC", "1");
            return c.moveToFirst() ? ImageDownloadResult.fromCursor(c) : null;
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "query " + where + ": " + e.getMessage());
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private static String queryString(String sql, String... args) {
        Cursor c = null;
        try {
            c = db().rawQuery(sql, args);
            return c.moveToFirst() ? c.getString(0) : null;
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "query " + sql + ": " + e.getMessage());
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /** Stores a new image row and sets its id; false when the insert fails. */
    public static boolean insertImage(ImageDownloadResult image) {
        if (image == null) {
            return false;
        }
        long id = db().insert(RESOURCE, null, image.toValues());
        if (id == -1) {
            return false;
        }
        image.id = id;
        return true;
    }

    public static boolean updateImage(long id, ContentValues values) {
        return db().update(RESOURCE, values, "id = ?", new String[]{String.valueOf(id)}) > 0;
    }

    /** Writes all fields of a stored image back to its row, or stores it when it has no row yet. */
    public static boolean saveImage(ImageDownloadResult image) {
        if (image.id > 0 && updateImage(image.id, image.toValues())) {
            return true;
        }
        return insertImage(image);
    }

    /** The image with this hash (resource id), or null. */
    public static ImageDownloadResult queryImage(String hash) {
        return TextUtils.isEmpty(hash) ? null : queryOne("hash = ?", hash);
    }

    /** The image fetched or imported from this url or local path, or null. */
    public static ImageDownloadResult queryImageByUrl(String url) {
        return TextUtils.isEmpty(url) ? null : queryOne("sru = ?", url);
    }

    /** The image whose local tag is this url, or null. */
    public static ImageDownloadResult getLocalImage(String localUrl) {
        return TextUtils.isEmpty(localUrl) ? null : queryOne("lu = ?", localUrl);
    }

    /** The image stored for this remote url (its server copy or its source), or null. */
    public static ImageDownloadResult getRemoteImage(String remoteUrl) {
        return TextUtils.isEmpty(remoteUrl) ? null : queryOne("mu = ? OR sru = ?", remoteUrl, remoteUrl);
    }

    /** The hash of the image taken from this path, or null. */
    public static String getResourceId(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        String hash = queryString("SELECT hash FROM " + RESOURCE + " WHERE sru = ? AND hash <> '' ORDER BY id DESC LIMIT 1", path);
        return TextUtils.isEmpty(hash) ? null : hash;
    }

    /** The server url of an uploaded image with this hash, or null when none was uploaded. */
    public static String getImageUrlByHash(String hash) {
        if (TextUtils.isEmpty(hash)) {
            return null;
        }
        String url = queryString("SELECT mu FROM " + RESOURCE + " WHERE hash = ? AND mu IS NOT NULL AND mu <> '' ORDER BY id DESC LIMIT 1", hash);
        return TextUtils.isEmpty(url) ? null : url;
    }

    /** True when the path is a file inside the note image folder, i.e. already a stored image. */
    public static boolean isLocalFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        File dir = new File(NoteImageManager.getInstance().getNoteImageDir());
        return file.exists() && dir.getAbsolutePath().equals(file.getAbsoluteFile().getParent());
    }

    /** Records a local image (its tag and file name) that has no row yet. */
    public static boolean addImage(String localUrl, String fileName) {
        ImageDownloadResult image = new ImageDownloadResult().setFields(localUrl, "", "", fileName);
        File file = new File(NoteImageManager.getInstance().getImagePath(fileName));
        image.fileSize = file.length();
        image.downloadState = 0;
        return insertImage(image);
    }

    /** Makes sure an image shown in a note has a row. */
    public static void checkImage(String resId, String referer, String userId) {
        if (TextUtils.isEmpty(resId) || queryImage(resId) != null) {
            return;
        }
        ImageDownloadResult image = new ImageDownloadResult().setFields(
                NoteImageManager.getInstance().buildResourceTag(resId), "", nonNull(referer), resId);
        image.fileSize = new File(NoteImageManager.getInstance().getImagePath(resId)).length();
        insertImage(image);
        Logger.logDebug(LOG_TAG, "checkImage added " + resId + " for user " + userId);
    }

    /** Links the image to the note of the user (once). */
    public static boolean saveImageReference(String resId, String noteId, String userId) {
        if (TextUtils.isEmpty(resId) || TextUtils.isEmpty(noteId)) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("rd", resId);
        values.put("nd", noteId);
        values.put("ud", nonNull(userId));
        return db().insertWithOnConflict(RESOURCE_NOTE, null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1;
    }

    private static List<ImageTask> queryLinks(String where, String... args) {
        List<ImageTask> tasks = new ArrayList<ImageTask>();
        Cursor c = null;
        try {
            c = db().query(RESOURCE_NOTE, new String[]{"rd", "nd", "ud"}, where, args, null, null, null);
            while (c.moveToNext()) {
                ImageTask task = new ImageTask();
                task.imageId = c.getString(0);
                task.noteId = c.getString(1);
                task.userId = c.getString(2);
                task.noteDir = task.userId;
                tasks.add(task);
            }
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "queryLinks: " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return tasks;
    }

    /** The images of a note. */
    public static List<ImageTask> getNoteImages(String noteId) {
        return queryLinks("nd = ?", noteId);
    }

    /** The images linked to notes of other users than the account (guest data to take over). */
    public static List<ImageTask> getImagesToMigrate(String accountId) {
        return queryLinks("ud IS NULL OR ud <> ?", nonNull(accountId));
    }

    /** The users whose notes use the image. */
    public static List<String> getImageUsers(String imageId) {
        List<String> users = new ArrayList<String>();
        Cursor c = null;
        try {
            c = db().rawQuery("SELECT DISTINCT ud FROM " + RESOURCE_NOTE + " WHERE rd = ?", new String[]{imageId});
            while (c.moveToNext()) {
                users.add(c.getString(0));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return users;
    }

    /** Gives the image's link to the note to the account; a link the account has already is dropped. */
    public static void updateImageAccount(String imageId, String noteId, String accountId) {
        ContentValues values = new ContentValues();
        values.put("ud", nonNull(accountId));
        String[] args = {imageId, noteId};
        db().updateWithOnConflict(RESOURCE_NOTE, values, "rd = ? AND nd = ?", args, SQLiteDatabase.CONFLICT_IGNORE);
        db().delete(RESOURCE_NOTE, "rd = ? AND nd = ? AND (ud IS NULL OR ud <> ?)",
                new String[]{imageId, noteId, nonNull(accountId)});
    }

    /** Moves the image file into the account's note folder; true when it is there afterwards. */
    public static boolean moveImageToAccount(String imageId, String accountId) {
        if (TextUtils.isEmpty(imageId)) {
            return false;
        }
        File target = new File(NoteContentManager.getInstance().getNoteDir(accountId), imageId);
        if (target.exists()) {
            return true;
        }
        File source = new File(NoteImageManager.getInstance().getImagePath(imageId));
        return source.exists() && source.renameTo(target);
    }

    /**
     * Copies the note_resource rows of the user databases (default and current user) into the
     * common resource tables. Runs inside the upgrade of the common database, on that database.
     */
    public static void migrate(SQLiteDatabase common) {
        BrowserDatabase browserDb = BrowserDatabase.getInstance();
        migrateUserDb(common, browserDb.getDefaultDatabase(), "anonymous");
        String uid = AccountManager.getInstance().getUserId();
        SQLiteDatabase current = browserDb.getCurrentDatabase();
        if (current != null && current != browserDb.getDefaultDatabase()) {
            migrateUserDb(common, current, uid);
        }
    }

    private static void migrateUserDb(SQLiteDatabase common, SQLiteDatabase userDb, String uid) {
        if (userDb == null) {
            return;
        }
        Cursor c = null;
        int count = 0;
        try {
            c = userDb.query(DatabaseConstants.NOTE_RESOURCE_TABLE,
                    new String[]{"nid", "lu", "mu", "sru", "download", "length", "type", "png"},
                    null, null, null, null, null);
            while (c.moveToNext()) {
                String lu = c.getString(1);
                String hash = NoteImageManager.getInstance().extractResourceId(lu);
                if (TextUtils.isEmpty(hash)) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("lu", lu);
                values.put("mu", c.getString(2));
                values.put("sru", c.getString(3));
                values.put("download", c.getInt(4));
                values.put("ds", -1);
                values.put("length", c.getLong(5));
                values.put("hash", hash);
                values.put("type", c.getInt(6));
                values.put("mine", c.getString(7));
                common.insert(RESOURCE, null, values);
                ContentValues link = new ContentValues();
                link.put("rd", hash);
                link.put("nd", c.getString(0));
                link.put("ud", nonNull(uid));
                common.insertWithOnConflict(RESOURCE_NOTE, null, link, SQLiteDatabase.CONFLICT_IGNORE);
                count++;
            }
        } catch (Exception e) {
            // user databases created after the resource tables have no note_resource
            Logger.logError(LOG_TAG, "migrate " + uid + ": " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        Logger.logInfo(LOG_TAG, "migrated " + count + " images of " + uid);
    }
}
