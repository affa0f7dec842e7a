/*
 * Fetches the images a note refers to, stores each under a file named by its resource hash in the
 * note image directory, and records each in DatabaseMigrator's image table. Notes are processed
 * one at a time on a background worker fed by queueNoteDownload. Server images are processed on an
 * AsyncTask fed by queueImageDownload. Each queue has a running flag that is set and cleared under
 * this object's lock, so any task queued after the worker's last check starts a new worker. For
 * web images, downloadNoteImages calls downloadWebImage and then rewrites the note body so that
 * each downloaded address is replaced by its mirror or local resource tag.
 */
package com.mx.garralia.note.importer;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.db.DatabaseMigrator;
import com.mx.garralia.db.DatabaseMigrator.ImageDownloadResult;
import com.mx.garralia.db.DatabaseMigrator.ImageTask;
import com.mx.garralia.intent.BrowserNavigator;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.db.NoteDao;
import com.mx.garralia.note.note.NoteEvent;
import com.mx.garralia.note.sync.NoteSync;
import com.mx.garralia.note.utils.NoteContentManager;
import com.mx.garralia.note.utils.NoteImageManager;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.brisarex.dataurl.HttpClient;
import com.mx.brisarex.utils.BitmapUtils;
import com.mx.brisarex.utils.CryptoUtils;
import com.mx.brisarex.utils.FileUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.worker.BackgroundExecutor;
import com.mx.brisarex.worker.MxAsyncTaskRequest;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class NoteImageDownloader {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    public static NoteImageDownloader instance = null;
    private final String logTag = "NoteDownloadImage";
    /**
     * Notes waiting for the note worker; the note being processed is held in currentNote, not
     * here.
     */
    private LinkedList<Note> pendingNotes = new LinkedList();
    /**
     * True from the moment a note worker is scheduled until continueOrFinishNotes finds the queue
     * empty.
     */
    private boolean downloadingNotes = false;
    private Note currentNote = null;
    /**
     * Server-image tasks waiting for ImageDownloadTask; imageTaskRunning mirrors whether that task
     * is still draining the queue.
     */
    private LinkedList<ImageTask> pendingImages = new LinkedList();
    private boolean imageTaskRunning = false;

    /**
     * Runs on BackgroundExecutor and drains pendingNotes. A successful note triggers
     * NoteSync.startSync.
     */
    class NoteDownloadRequest extends MxAsyncTaskRequest {
        public NoteDownloadRequest(Handler h, int id) {
            super(h, id);
        }

        @Override
        protected void doInBackground() {
            // remove() throws on an empty list, so this relies on queueNoteDownload adding a note
            // before it schedules the worker.
            do {
                synchronized (NoteImageDownloader.this) {
                    NoteImageDownloader.this.downloadingNotes = true;
                    NoteImageDownloader.this.currentNote = NoteImageDownloader.this.pendingNotes.remove();
                }
                if (NoteImageDownloader.this.downloadNoteImages(NoteImageDownloader.this.currentNote.getNoteDir(), NoteImageDownloader.this.currentNote)) {
                    NoteSync.startSync(0L, false);
                }
            } while (NoteImageDownloader.this.continueOrFinishNotes());
        }
    }

    /**
     * Checking the queue and clearing the flag under one lock means queueNoteDownload either sees
     * the worker still running or starts a new one; no added note is left without a worker.
     */
    private synchronized boolean continueOrFinishNotes() {
        if (this.pendingNotes.size() > 0) {
            return true;
        }
        this.downloadingNotes = false;
        this.currentNote = null;
        return false;
    }

    /**
     * Clears imageTaskRunning under the same lock that queueImageDownload uses, so a task added
     * after this returns null starts a fresh ImageDownloadTask.
     */
    private synchronized ImageTask takeImageTask() {
        if (this.pendingImages.size() > 0) {
            return this.pendingImages.remove(0);
        }
        this.imageTaskRunning = false;
        return null;
    }

    class ImageDownloadTask extends AsyncTask<String, Integer, String> {
        ImageDownloadTask() {
        }

        @Override
        protected String doInBackground(String... params) {
            return processImageQueue(params);
        }

        /**
         * The loop runs until takeImageTask returns null. locFilePath only feeds the log, and the
         * method returns null.
         */
        protected String processImageQueue(String... params) {
            String locFilePath = null;
            while (true) {
                ImageTask task = NoteImageDownloader.this.takeImageTask();
                if (task == null) {
                    break;
                }
                Logger.logDebug("NoteDownloadImage", "begin openNote down url:" + task.url);
                ImageDownloadResult res = NoteImageDownloader.this.downloadServerImage(task.url);
                if (res != null) {
                    locFilePath = res.localUrl;
                    Logger.logDebug("NoteDownloadImage", "locFilePath:" + locFilePath);
                    if (!TextUtils.isEmpty(res.localUrl)) {
                        // The reference is saved and the UI is told to reload only when a local
                        // tag exists, which downloadServerImage fills whenever srvUrl is
                        // non-empty.
                        DatabaseMigrator.saveImageReference(NoteImageManager.getInstance().extractResourceId(res.localUrl), task.noteId, task.noteDir);
                        BrowserNavigator.postEventOnUi(new NoteEvent.ReloadImageEvent(task.url, locFilePath));
                    }
                }
            }
            return null;
        }
    }

    private NoteImageDownloader() {
    }

    public static NoteImageDownloader getInstance() {
        if (instance == null) {
            instance = new NoteImageDownloader();
        }
        return instance;
    }

    /**
     * Any code below 400 counts as success, except -1, which stands for no response.
     * 200 and 304 pass; 400, 404 and 500 fail.
     */
    private boolean isSuccessCode(int code) {
        return code < 400 && code != -1;
    }

    /**
     * Handles an image already on the account server, whose URL carries a resource id. Returns
     * null for an empty URL; otherwise it upserts the image record keyed by that hash.
     */
    public ImageDownloadResult downloadServerImage(String srvUrl) {
        ImageDownloadResult res = null;
        Logger.logInfo("NoteDownloadImage", "downloadServerImage:" + srvUrl);
        String hash = NoteImageManager.getInstance().extractResourceId(srvUrl);
        if (!TextUtils.isEmpty(srvUrl)) {
            boolean existFile = NoteImageManager.getInstance().imageExists(hash);
            boolean hasRecord = false;
            // An existing record supplies id and localUrl. A new one starts with priority 10 and
            // empty local and mirror fields.
            res = DatabaseMigrator.queryImage(hash);
            if (res == null) {
                res = new ImageDownloadResult().setFields("", srvUrl, "", hash);
                res.priority = 10;
                res.hash = hash;
            } else {
                hasRecord = true;
            }
            int code = -1;
            // If the file already exists on disk nothing is fetched, and downloadState and
            // downloadCode keep the values read from the record.
            if (!existFile) {
                boolean success = false;
                Response resp = HttpClient.get(srvUrl);
                if (resp != null) {
                    code = resp.code();
                    Logger.logInfo("NoteDownloadImage", "downloadWebImage: code" + resp.code());
                    InputStream stream = HttpClient.getStream(resp);
                    if (stream != null && FileUtils.saveStream(stream, NoteImageManager.getInstance().getNoteImageDir() + File.separator + hash)) {
                        success = true;
                    }
                } else {
                    Logger.logInfo("NoteDownloadImage", "response is null");
                }
                res.downloadCode = code;
                // Example: a failed save with code 304 still counts as state 0, while 404 or no
                // response (code -1) gives state 2.
                if (success) {
                    res.downloadState = 0;
                } else if (isSuccessCode(code)) {
                    res.downloadState = 0;
                } else {
                    res.downloadState = 2;
                }
            }
            if (TextUtils.isEmpty(res.localUrl)) {
                res.localUrl = NoteImageManager.getInstance().buildResourceTag(hash);
            }
            res.mirrorUrl = srvUrl;
            // Updating an existing record writes only hash, lu and mu. The download state and code
            // set above reach the caller but not that row.
            if (hasRecord) {
                ContentValues update = new ContentValues();
                update.put("hash", hash);
                update.put("lu", res.localUrl);
                update.put("mu", srvUrl);
                DatabaseMigrator.updateImage(res.id, update);
            } else {
                DatabaseMigrator.insertImage(res);
            }
            Logger.logInfo("NoteDownloadImage", "downloadWebImage:" + res.toString());
        }
        return res;
    }

    /**
     * Fetches an external image, sending the note's page as referer when one is given. The cached
     * record is returned unchanged when it has a mirror URL, or when its local tag resolves to a
     * file that exists.
     */
    public ImageDownloadResult downloadWebImage(String imgUrl, String referer) {
        ImageDownloadResult res = null;
        Logger.logInfo("NoteDownloadImage", "downloadWebImage:" + imgUrl);
        ImageDownloadResult cached = DatabaseMigrator.queryImageByUrl(imgUrl);
        if (cached != null) {
            Logger.logInfo("NoteDownloadImage", "downloadWebImage:" + cached.toString());
            if (!TextUtils.isEmpty(cached.mirrorUrl)) {
                return cached;
            }
            if (!TextUtils.isEmpty(cached.localUrl)) {
                String hash = NoteImageManager.getInstance().extractResourceId(cached.localUrl);
                if (!TextUtils.isEmpty(hash) && new File(NoteImageManager.getInstance().getImagePath(hash)).exists()) {
                    return cached;
                }
            }
        }
        int code = -1;
        String fileHash = "";
        Map<String, String> header = new HashMap();
        if (!TextUtils.isEmpty(referer)) {
            header.put("referer", referer);
        }
        Response resp = HttpClient.get(imgUrl, header);
        if (resp != null) {
            code = resp.code();
            Logger.logInfo("NoteDownloadImage", "downloadWebImage: code" + resp.code());
            InputStream stream = HttpClient.getStream(resp);
            if (stream != null) {
                // Saves under a random name first, because the final name is the uppercase MD5 of
                // the content; two URLs with the same bytes end up in one file.
                String temName = NoteImageManager.getInstance().getNoteImageDir() + File.separator + BitmapUtils.randomUuid();
                if (FileUtils.saveStream(stream, temName)) {
                    fileHash = CryptoUtils.getFileMd5(new File(temName));
                    fileHash = fileHash.toUpperCase();
                    if (!FileUtils.moveFile(temName, NoteImageManager.getInstance().getNoteImageDir() + File.separator + fileHash)) {
                        fileHash = "";
                    }
                }
            }
        } else {
            Logger.logInfo("NoteDownloadImage", "response is null");
        }
        int stateCode = 0;
        // A good status without a stored file still counts as failure; for example 200 with a
        // failed move gives state 2.
        if (!isSuccessCode(code) || TextUtils.isEmpty(fileHash)) {
            stateCode = 2;
        }
        // Built even when fileHash is empty, so a failed download still gets a record with that
        // tag and state 2.
        String localUrl = NoteImageManager.getInstance().buildResourceTag(fileHash);
        String mirror = DatabaseMigrator.getImageUrlByHash(fileHash);
        // A new record gets priority 10. A cached record keeps its id and priority, and every
        // other field is overwritten and written back.
        if (cached == null) {
            res = new ImageDownloadResult().setFields(localUrl, mirror, imgUrl, fileHash);
            res.downloadState = stateCode;
            res.downloadCode = code;
            res.priority = 10;
            DatabaseMigrator.insertImage(res);
        } else {
            res = cached;
            res.url = imgUrl;
            res.localUrl = localUrl;
            res.mirrorUrl = mirror;
            res.downloadState = stateCode;
            res.downloadCode = code;
            res.hash = fileHash;
            ContentValues update = new ContentValues();
            update.put("hash", fileHash);
            update.put("lu", localUrl);
            update.put("mu", mirror);
            update.put("download", Integer.valueOf(res.downloadState));
            update.put("ds", Integer.valueOf(res.downloadCode));
            DatabaseMigrator.updateImage(res.id, update);
        }
        Logger.logInfo("NoteDownloadImage", "downloadWebImage:" + res.toString());
        return res;
    }

    /**
     * Imports a file path as if it were a downloaded image. It reports code 200 on success and -1
     * when copying or hashing throws.
     */
    public ImageDownloadResult importLocalImage(String imgUrl) {
        ImageDownloadResult res = null;
        ImageDownloadResult cached = DatabaseMigrator.queryImageByUrl(imgUrl);
        String hash = "";
        File inputRecord = new File(imgUrl);
        long len = inputRecord.length();
        String temName = NoteImageManager.getInstance().getNoteImageDir() + File.separator + BitmapUtils.randomUuid();
        int code = 200;
        int stateCode = 0;
        try {
            File desFile = new File(temName);
            FileUtils.copyFile(inputRecord, desFile);
            // An empty or missing source yields an empty copy, and no record is written.
            if (desFile.length() <= 0) {
                return null;
            }
            hash = CryptoUtils.getFileMd5(desFile).toUpperCase();
            // A failed move leaves hash empty and marks state 2, but the record is still written.
            if (!FileUtils.moveFile(temName, NoteImageManager.getInstance().getNoteImageDir() + File.separator + hash)) {
                hash = "";
                stateCode = 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = -1;
            stateCode = 2;
        }
        String localUrl = NoteImageManager.getInstance().buildResourceTag(hash);
        String mirror = DatabaseMigrator.getImageUrlByHash(hash);
        if (cached == null) {
            res = new ImageDownloadResult().setFields(localUrl, mirror, imgUrl, hash);
            res.downloadState = stateCode;
            res.downloadCode = code;
            res.priority = 10;
            DatabaseMigrator.insertImage(res);
        } else {
            res = cached;
            res.url = imgUrl;
            res.localUrl = localUrl;
            res.mirrorUrl = mirror;
            res.downloadState = stateCode;
            res.downloadCode = code;
            res.hash = hash;
            ContentValues update = new ContentValues();
            update.put("hash", hash);
            update.put("lu", localUrl);
            update.put("mu", mirror);
            update.put("download", Integer.valueOf(res.downloadState));
            update.put("ds", Integer.valueOf(res.downloadCode));
            DatabaseMigrator.updateImage(res.id, update);
        }
        return res;
    }

    /**
     * Returns false only when the note body is empty. true means the body was examined, even when
     * no image was replaced; the worker syncs on every true.
     */
    public boolean downloadNoteImages(String dir, Note note) {
        Logger.logInfo("NoteDownloadImage", "begin downloadNoteImage:" + note.toString());
        String noteStrContent = NoteContentManager.getInstance().getContentBodyString(dir, note.id);
        if (TextUtils.isEmpty(noteStrContent)) {
            return false;
        }
        Map<String, String> imgMap = new HashMap();
        List<String> urls = NoteImageManager.getInstance().extractImageUrls(noteStrContent);
        for (int i = 0; i < urls.size(); i++) {
            String imgUrl = urls.get(i);
            // URLs that already carry a resource id are already stored locally or on the server
            // and are skipped; only the rest are fetched.
            if (TextUtils.isEmpty(NoteImageManager.getInstance().extractResourceId(imgUrl))) {
                ImageDownloadResult res = downloadWebImage(imgUrl, note.url);
                // downloadWebImage never returns null, so the state can be read directly. Failed
                // images keep their original URL in the body.
                if (res.downloadState == 0) {
                    if (!TextUtils.isEmpty(res.mirrorUrl)) {
                        imgMap.put(res.url, res.mirrorUrl);
                    } else {
                        imgMap.put(res.url, res.localUrl);
                    }
                }
            }
        }
        if (imgMap.size() > 0) {
            // The body is read again after the downloads instead of reusing the first copy.
            noteStrContent = NoteContentManager.getInstance().getContentBodyString(dir, note.id);
            for (String key : imgMap.keySet()) {
                String value = imgMap.get(key);
                String hash = NoteImageManager.getInstance().extractResourceId(value);
                // String.replace changes every occurrence, so a URL that appears twice is
                // rewritten in both places.
                noteStrContent = noteStrContent.replace(key, value);
                DatabaseMigrator.saveImageReference(hash, note.id, dir);
            }
            NoteContentManager.getInstance().saveContentBody(dir, noteStrContent, note.id);
            String thumbUrl = NoteImageManager.getInstance().getFirstThumbnailUrl(noteStrContent);
            ContentValues cv = new ContentValues();
            cv.put("tu", thumbUrl);
            long len = NoteContentManager.getInstance().getContentLength(noteStrContent);
            // The size limit depends on the online user's level. At or above it the note is marked
            // with the value 5.
            if (len >= NoteUtils.getMaxNoteSize(AccountManager.getInstance().getOnlineUser().level)) {
                cv.put("ctt", Integer.valueOf(5));
            }
            NoteDao.updateNote(note.getDatabase(), note.id, cv);
        }
        return true;
    }

    /**
     * Checks both the note being processed and the waiting queue. Outside an active worker it
     * always returns false.
     */
    public synchronized boolean isNoteInProgress(String noteId) {
        if (this.downloadingNotes && this.currentNote != null) {
            if (noteId.equals(this.currentNote.id) || containsPendingNote(noteId)) {
                return true;
            }
            return false;
        }
        return false;
    }

    private boolean containsPendingNote(String noteId) {
        for (Note note : this.pendingNotes) {
            if (note.id.equals(noteId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the waiting queue is checked for duplicates, so a note that is being processed right
     * now can be queued again.
     */
    public synchronized void queueNoteDownload(Note note) {
        if (!containsPendingNote(note.id)) {
            Logger.logInfo("NoteDownloadImage", "startDownloadNote:" + note.toString());
            this.pendingNotes.add(note);
            if (!this.downloadingNotes) {
                this.downloadingNotes = true;
                BackgroundExecutor.getInstance().execute(new NoteDownloadRequest(null, 8388634));
            }
        }
    }

    /**
     * No duplicate check is made; the same task added twice is downloaded twice, and the second
     * attempt finds the file already on disk.
     */
    public synchronized void queueImageDownload(ImageTask task) {
        this.pendingImages.add(task);
        if (!this.imageTaskRunning) {
            this.imageTaskRunning = true;
            new ImageDownloadTask().execute(new String[0]);
        }
    }
}
