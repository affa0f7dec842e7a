package com.calsano.download;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;

import com.mx.brisarex.utils.CursorUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The game downloads in progress: per game id the {@link DownloadManager} id of its download and
 * the callback that shows it. A screen opened again for the same game takes over the callback
 * with {@link #setDownloadCallback}. Removing a download forgets its id only; the callback stays
 * for the download tasks that still report on the game.
 */
public final class GameDownloadManager {

    private static GameDownloadManager sInstance;

    private final Map<String, Long> mDownloadIds = new HashMap<String, Long>();
    private final Map<String, DownloadCallback> mCallbacks = new HashMap<String, DownloadCallback>();

    private GameDownloadManager() {
    }

    public static synchronized GameDownloadManager getInstance() {
        if (sInstance == null) {
            sInstance = new GameDownloadManager();
        }
        return sInstance;
    }

    public synchronized void addDownload(String gameId, long downloadId, DownloadCallback callback) {
        mDownloadIds.put(gameId, downloadId);
        mCallbacks.put(gameId, callback);
    }

    /** Forgets the download with this DownloadManager id, whichever game it belongs to. */
    public synchronized void removeDownload(long downloadId) {
        Iterator<Map.Entry<String, Long>> it = mDownloadIds.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue() == downloadId) {
                it.remove();
            }
        }
    }

    /** The DownloadManager id of the game's download, or 0 when it has none. */
    public synchronized long getDownloadId(String gameId) {
        Long id = mDownloadIds.get(gameId);
        return id == null ? 0 : id;
    }

    public synchronized DownloadCallback getDownloadCallback(String gameId) {
        return mCallbacks.get(gameId);
    }

    public synchronized void setDownloadCallback(String gameId, DownloadCallback callback) {
        mCallbacks.put(gameId, callback);
    }

    /** Whether DownloadManager still has the game's download pending, running or paused. */
    public boolean isDownloading(Context context, String gameId) {
        long downloadId = getDownloadId(gameId);
        if (downloadId <= 0) {
            return false;
        }
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor c = FileDownloader.getInstance(context).getDownloadManager().query(query);
        try {
            if (c == null || !c.moveToFirst()) {
                return false;
            }
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            return status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING
                    || status == DownloadManager.STATUS_PAUSED;
        } finally {
            CursorUtils.closeCursor(c);
        }
    }
}
