package com.calsano.download;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.calsano.utils.Log;
import com.mx.brisarex.dataurl.LocalServer;

/**
 * Hands game APK downloads to the system {@link DownloadManager}. A file goes to the folder
 * {@code dir} of the external storage; where that folder cannot be used, to the app's own
 * external Download folder.
 */
public final class FileDownloader {
    private static final String TAG = "FileDownloader";

    private static FileDownloader sInstance;

    private final Context mAppContext;
    private final DownloadManager mDownloadManager;

    private FileDownloader(Context appContext) {
        mAppContext = appContext;
        mDownloadManager = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** The downloader of the context's application. */
    public static synchronized FileDownloader getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mAppContext != appContext) {
            sInstance = new FileDownloader(appContext);
        }
        return sInstance;
    }

    public DownloadManager getDownloadManager() {
        return mDownloadManager;
    }

    /**
     * Enqueues the download of url to dir/fileName on the external storage (dir relative to its
     * root). Returns the download id, or -1 when the download could not be enqueued.
     */
    public long download(Context context, String url, String dir, String fileName) {
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(LocalServer.rewrite(url)));
            request.setTitle(fileName);
            try {
                request.setDestinationInExternalPublicDir(dir, fileName);
            } catch (IllegalStateException e) {
                Log.w(TAG, "public folder " + dir + " not usable: " + e.getMessage());
                request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName);
            }
            return mDownloadManager.enqueue(request);
        } catch (RuntimeException e) {
            Log.e(TAG, "download " + url + " not enqueued: " + e);
            return -1;
        }
    }
}
