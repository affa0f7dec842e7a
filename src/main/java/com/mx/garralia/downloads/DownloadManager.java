/*
 * Keeps the browser's downloads as rows of the downloads table and moves their bytes on a fixed
 * thread pool. startDownload inserts or re-arms a row as pending and calls schedule, which queues
 * transfer for that id. transfer writes status and progress back through update, which posts each
 * change to listeners on the main thread. Two shared id sets coordinate callers with the workers:
 * mActive holds queued or running ids, and mStopRequested holds ids the read loop must abandon.
 * DownloadRecordRemover is consulted so that removed rows are neither written nor rescheduled.
 */
package com.mx.garralia.downloads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.db.DatabaseConstants;
import com.mx.brisarex.dataurl.LocalServer;
import com.mx.brisarex.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The browser's own downloads. Each download is a row of the downloads table (uri, title, _data,
 * status, control, total_bytes, current_bytes, ...) and a file in the download folder. Transfers
 * run on a small thread pool over HTTP (through the local-server rewrite of the HTTP layer),
 * resume with a Range request when the server allows it, and write their progress to the row.
 */
public class DownloadManager {
    private static final String LOGTAG = "DownloadManager";
    private static final String TABLE = DatabaseConstants.DOWNLOAD_TABLE;
    /**
     * Size of the fixed pool; a fourth download waits in the executor's queue until a worker frees
     * up.
     */
    private static final int MAX_PARALLEL = 3;
    /**
     * Minimum gap between progress writes, so a fast transfer does not update the row on every 16
     * KiB read.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * Told (on the main thread) whenever a download row changed.
     */
    public interface DownloadChangeListener {
        void onDownloadChanged(int id);
    }

    private static DownloadManager sInstance;

    private Context mContext;
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(MAX_PARALLEL);
    /**
     * Ids with a queued or running transfer. schedule adds an id before queueing it, and the
     * worker removes it in its finally block while holding this set's lock.
     */
    private final Set<Integer> mActive = Collections.synchronizedSet(new HashSet<Integer>());
    /**
     * Ids whose transfer must end. The read loop checks this set before each write, and schedule
     * and the worker's finally clear it.
     */
    private final Set<Integer> mStopRequested = Collections.synchronizedSet(new HashSet<Integer>());
    private final CopyOnWriteArrayList<DownloadChangeListener> mListeners = new CopyOnWriteArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static synchronized DownloadManager getInstance() {
        if (sInstance == null) {
            sInstance = new DownloadManager();
        }
        return sInstance;
    }

    private DownloadManager() {
    }

    /**
     * At start no transfer runs: rows left running or waiting by the last process become paused.
     * The application opens the browser database after this call, so the reset waits until its
     * start-up is done.
     */
    public void init(Context context) {
        mContext = context.getApplicationContext();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                pauseInterrupted();
            }
        });
    }

    /**
     * Any RuntimeException from the database is logged and swallowed, so a failed reset leaves
     * rows unchanged without breaking start-up.
     */
    private void pauseInterrupted() {
        try {
            ContentValues values = new ContentValues();
            values.put("status", DownloadStatus.STATUS_PAUSED);
            values.put("control", DownloadStatus.CONTROL_PAUSED);
            db().update(TABLE, values, "status = ? OR status = ?", new String[]{
                    String.valueOf(DownloadStatus.STATUS_RUNNING), String.valueOf(DownloadStatus.STATUS_PENDING)});
        } catch (RuntimeException e) {
            Logger.logWarn(LOGTAG, "cannot reset downloads: " + e);
        }
    }

    private SQLiteDatabase db() {
        return BrowserDatabase.getInstance().getCurrentDatabase();
    }

    public void addListener(DownloadChangeListener listener) {
        mListeners.addIfAbsent(listener);
    }

    public void removeListener(DownloadChangeListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Listeners always run on the main thread, whichever worker changed the row; clearRecords
     * passes -1 to mean every row.
     */
    private void notifyChanged(final int id) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadChangeListener listener : mListeners) {
                    listener.onDownloadChanged(id);
                }
            }
        });
    }

    /**
     * All downloads, newest first.
     */
    public Cursor loadCursor() {
        // _id DESC breaks ties between rows with the same lastmod, so equal timestamps still come
        // out in a fixed order.
        return db().query(TABLE, DatabaseConstants.DOWNLOAD_COLUMNS, null, null, null, null, "lastmod DESC, _id DESC");
    }

    public int getLastId() {
        Cursor cursor = db().rawQuery("SELECT MAX(_id) FROM " + TABLE, null);
        try {
            // -1 comes back only when the query yields no row at all.
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } finally {
            cursor.close();
        }
    }

    public boolean isRemoteUrl(String url) {
        if (url == null) {
            return false;
        }
        String lower = url.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("ftp://");
    }

    /**
     * Records a new download and starts it.
     */
    public int startDownload(DownloadInfo info) {
        File file = new File(info.filePath);
        File parent = file.getParentFile();
        // Missing parent folders are created first, or createNewFile below would fail.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            // taken at once, so that the next download of the same name gets another path
            file.createNewFile();
        } catch (IOException e) {
            Logger.logWarn(LOGTAG, "cannot create " + file + ": " + e);
        }
        ContentValues values = new ContentValues();
        values.put("uri", info.url);
        values.put("title", info.fileName);
        values.put("_data", info.filePath);
        values.put("hint", info.filePath);
        values.put("mimetype", info.mimeType);
        values.put("useragent", info.userAgent);
        values.put("description", info.contentDisposition);
        values.put("total_bytes", info.contentLength);
        // total_bytes keeps the page's length (-1 when unknown) until transfer stores the server's
        // figure; supportrange starts at 1 and is recomputed there.
        values.put("current_bytes", 0);
        values.put("status", DownloadStatus.STATUS_PENDING);
        values.put("control", DownloadStatus.CONTROL_RUN);
        values.put("lastmod", System.currentTimeMillis());
        values.put("supportrange", 1);
        // insert returns -1 on failure, which becomes id -1; listeners are still told, but nothing
        // is scheduled.
        int id = (int) db().insert(TABLE, null, values);
        Logger.logInfo(LOGTAG, "new download " + id + " " + info.url + " -> " + info.filePath);
        notifyChanged(id);
        if (id > 0) {
            schedule(id);
        }
        return id;
    }

    /**
     * Starts (or resumes) the download with this id; resume keeps the bytes already written.
     */
    public void startDownload(int id, boolean resume) {
        ContentValues values = new ContentValues();
        values.put("status", DownloadStatus.STATUS_PENDING);
        values.put("control", DownloadStatus.CONTROL_RUN);
        // A restart zeroes current_bytes and deletes the file, so transfer finds no bytes on disk
        // and sends no Range header. A resume keeps the file, because transfer takes its resume
        // point from the file length, not from current_bytes.
        if (!resume) {
            values.put("current_bytes", 0);
        }
        db().update(TABLE, values, "_id = ?", new String[]{String.valueOf(id)});
        if (!resume) {
            String path = getFilePath(id);
            if (path != null) {
                new File(path).delete();
            }
        }
        notifyChanged(id);
        schedule(id);
    }

    /**
     * Downloads a finished file again from the start, into the same path.
     */
    public void restartDownload(int id, String filePath) {
        if (filePath != null) {
            new File(filePath).delete();
        }
        startDownload(id, false);
    }

    /**
     * Stops the transfer; with pause the row stays resumable, otherwise it is marked failed.
     */
    public void stopDownload(int id, boolean pause) {
        // The stop flag goes in before the row update, so a running loop quits at its next read
        // even if the update fails. A stop without pause stores STATUS_UNKNOWN_ERROR (491), which
        // isFailed counts as finished.
        mStopRequested.add(id);
        ContentValues values = new ContentValues();
        values.put("control", DownloadStatus.CONTROL_PAUSED);
        values.put("status", pause ? DownloadStatus.STATUS_PAUSED : DownloadStatus.STATUS_UNKNOWN_ERROR);
        db().update(TABLE, values, "_id = ?", new String[]{String.valueOf(id)});
        notifyChanged(id);
    }

    public void deleteRecord(int id) {
        // Once the row is deleted, the worker's later updates match no row; the stop flag makes it
        // quit at its next read.
        mStopRequested.add(id);
        db().delete(TABLE, "_id = ?", new String[]{String.valueOf(id)});
        notifyChanged(id);
    }

    /**
     * Removes every download row (the files stay).
     */
    public void clearRecords() {
        // Copying from a synchronized set iterates it, and that iteration must hold the set's own
        // lock to avoid a concurrent modification by a worker.
        synchronized (mActive) {
            mStopRequested.addAll(mActive);
        }
        db().delete(TABLE, null, null);
        notifyChanged(-1);
    }

    /**
     * Deletes the files of the rows of the cursor.
     */
    public void deleteFiles(Cursor cursor) {
        if (cursor == null) {
            return;
        }
        // -1 means the cursor lacks a _data column, and then no file is touched.
        int column = cursor.getColumnIndex("_data");
        if (column < 0) {
            return;
        }
        if (cursor.moveToFirst()) {
            do {
                String path = cursor.getString(column);
                if (path != null) {
                    new File(path).delete();
                }
            } while (cursor.moveToNext());
        }
    }

    private String getFilePath(int id) {
        Cursor cursor = db().query(TABLE, new String[]{"_data"}, "_id = ?", new String[]{String.valueOf(id)},
                null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private void schedule(final int id) {
        // If the id is already active, the stop flag is dropped so the running loop carries on.
        // For example, a pause followed quickly by a resume keeps one transfer going instead of
        // queueing a second.
        if (!mActive.add(id)) {
            // already running: let it go on
            mStopRequested.remove(id);
            return;
        }
        mStopRequested.remove(id);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    transfer(id);
                } finally {
                    // Leaving mActive, clearing the flag and reading the status happen under one
                    // lock, so a concurrent schedule either sees the id still active or finds it
                    // gone. If startDownload marked the row pending while the loop was already
                    // returning, the transfer is queued again here.
                    boolean again;
                    synchronized (mActive) {
                        mActive.remove(id);
                        mStopRequested.remove(id);
                        again = isPending(id);
                    }
                    if (again) {
                        schedule(id);
                    }
                }
            }
        });
    }

    private boolean isPending(int id) {
        // A removed id is never rescheduled, and neither is an id with no row.
        if (DownloadRecordRemover.getInstance().isRemoved(id)) {
            return false;
        }
        Cursor cursor = db().query(TABLE, new String[]{"status"}, "_id = ?", new String[]{String.valueOf(id)},
                null, null, null);
        try {
            return cursor.moveToFirst() && cursor.getInt(0) == DownloadStatus.STATUS_PENDING;
        } finally {
            cursor.close();
        }
    }

    private boolean stopped(int id) {
        return mStopRequested.contains(id) || DownloadRecordRemover.getInstance().isRemoved(id);
    }

    private void update(int id, ContentValues values) {
        // Removed ids get no more writes; every other write is stamped with lastmod and announced
        // to listeners.
        if (!DownloadRecordRemover.getInstance().isRemoved(id)) {
            values.put("lastmod", System.currentTimeMillis());
            db().update(TABLE, values, "_id = ?", new String[]{String.valueOf(id)});
            notifyChanged(id);
        }
    }

    private void setStatus(int id, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        update(id, values);
    }

    /**
     * Runs one download to its end, a pause or an error.
     */
    private void transfer(int id) {
        String url;
        String path;
        String userAgent;
        Cursor cursor = db().query(TABLE, new String[]{"uri", "_data", "useragent"}, "_id = ?",
                new String[]{String.valueOf(id)}, null, null, null);
        try {
            // A row deleted before the worker started ends the transfer with no status write.
            if (!cursor.moveToFirst()) {
                return;
            }
            url = cursor.getString(0);
            path = cursor.getString(1);
            userAgent = cursor.getString(2);
        } finally {
            cursor.close();
        }
        if (stopped(id)) {
            return;
        }
        // A url that is not remote, or a null path, cannot be fetched and gets status 491.
        if (!isRemoteUrl(url) || path == null) {
            setStatus(id, DownloadStatus.STATUS_UNKNOWN_ERROR);
            return;
        }
        if (!DownloadRecordRemover.getInstance().isRemoved(id)) {
            ContentValues running = new ContentValues();
            running.put("status", DownloadStatus.STATUS_RUNNING);
            running.put("lastmod", System.currentTimeMillis());
            // Running is written only while control is still CONTROL_RUN, so a pause stored
            // between schedule and this point is not overwritten.
            db().update(TABLE, running, "_id = ? AND control = ?",
                    new String[]{String.valueOf(id), String.valueOf(DownloadStatus.CONTROL_RUN)});
            notifyChanged(id);
        }

        File file = new File(path);
        // The resume point is the size of the file on disk: 1000 bytes already there send
        // "bytes=1000-" below.
        long existing = file.exists() ? file.length() : 0;
        HttpURLConnection connection = null;
        InputStream in = null;
        RandomAccessFile out = null;
        try {
            // If the opened connection is not an HttpURLConnection, the cast throws
            // ClassCastException, and the catch below turns it into 494.
            connection = (HttpURLConnection) new URL(LocalServer.rewrite(url)).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (existing > 0) {
                connection.setRequestProperty("Range", "bytes=" + existing + "-");
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                Logger.logWarn(LOGTAG, "download " + id + " got HTTP " + code);
                // A 4xx or 5xx code is stored as the status itself, so 404 becomes status 404,
                // which isFailed accepts. Any other code, such as an unfollowed 3xx, becomes 494.
                setStatus(id, code >= 400 && code < 600 ? code : DownloadStatus.STATUS_HTTP_ERROR);
                return;
            }
            // Only 206 means the server honoured the range. A 200 carries the whole body, so the
            // partial file is truncated and writing starts again at 0.
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            long done = append ? existing : 0;
            long length = connection.getContentLength();
            // On 206 the Content-Length covers only the rest: with 1000 bytes kept and 4000 sent,
            // total is 5000. An unknown length (-1) stores total -1.
            long total = length >= 0 ? done + length : -1;
            ContentValues start = new ContentValues();
            start.put("total_bytes", total);
            start.put("current_bytes", done);
            // Range support counts as known when the server sent 206 or advertises "Accept-Ranges:
            // bytes".
            start.put("supportrange", append || "bytes".equalsIgnoreCase(connection.getHeaderField("Accept-Ranges")) ? 1 : 0);
            String mime = connection.getContentType();
            if (mime != null) {
                start.put("mimetype", mime);
            }
            update(id, start);

            if (!append) {
                // Opening a FileOutputStream without append empties the file before the body is
                // written.
                new FileOutputStream(file).close();
            }
            out = new RandomAccessFile(file, "rw");
            // On 206, done equals the old file length, so the seek lands at the file's end.
            out.seek(done);
            in = connection.getInputStream();
            byte[] buffer = new byte[16 * 1024];
            long lastReport = System.currentTimeMillis();
            int n;
            while ((n = in.read(buffer)) != -1) {
                // The stop check comes before writing, so the chunk just read is dropped and
                // current_bytes matches what is in the file.
                if (stopped(id)) {
                    Logger.logInfo(LOGTAG, "download " + id + " stopped at " + done);
                    ContentValues values = new ContentValues();
                    values.put("current_bytes", done);
                    update(id, values);
                    return;
                }
                out.write(buffer, 0, n);
                done += n;
                long now = System.currentTimeMillis();
                // With the 500 ms interval, a one-second transfer writes about two progress rows
                // plus the final one.
                if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                    lastReport = now;
                    ContentValues values = new ContentValues();
                    values.put("last_second_total_bytes", done);
                    values.put("current_bytes", done);
                    update(id, values);
                }
            }
            ContentValues values = new ContentValues();
            values.put("current_bytes", done);
            // At the end, total_bytes is set to the bytes actually received, which also replaces
            // an unknown -1.
            values.put("total_bytes", done);
            values.put("status", DownloadStatus.STATUS_SUCCESS);
            update(id, values);
            Logger.logInfo(LOGTAG, "download " + id + " done, " + done + " bytes");
        } catch (IOException | ClassCastException e) {
            Logger.logWarn(LOGTAG, "download " + id + " failed: " + e);
            // A stopped download keeps the status that stopDownload or deleteRecord set; only an
            // unexpected failure is stored as 494.
            if (!stopped(id)) {
                setStatus(id, DownloadStatus.STATUS_HTTP_ERROR);
            }
        } finally {
            closeQuietly(in);
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }
}
