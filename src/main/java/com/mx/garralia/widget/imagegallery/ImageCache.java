/*
 * Keeps an on-disk download cache for gallery images and saves a cached image into the download
 * folder. Each URL maps to one file named by the MD5 hex of the URL inside the app cache
 * directory. Because of this, isCached() and getCachePath() agree with where loadImage() writes.
 * loadImage() downloads on BackgroundExecutor and returns to the UI thread through
 * BrowserNavigator. saveImage() copies the local file to the configured download path, passes it
 * to the media scanner, and shows a toast with the result. clearCache() trims the cache directory
 * in the background.
 */
package com.mx.garralia.widget.imagegallery;

import android.text.TextUtils;
import android.widget.Toast;

import com.mx.garralia.R;
import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.intent.BrowserNavigator;
import com.mx.garralia.widget.ToastManager;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.BitmapUtils;
import com.mx.brisarex.utils.CacheDirUtils;
import com.mx.brisarex.utils.CryptoUtils;
import com.mx.brisarex.dataurl.HttpClient;
import com.mx.brisarex.utils.FileUtils;
import com.mx.brisarex.worker.BackgroundExecutor;

import java.io.File;

public class ImageCache {
    /**
     * Threshold for clearCache(): once the cache directory holds more than this many entries, all
     * of them are deleted, not only the oldest.
     */
    private static final int MAX_IMAGE_CACHE_COUNT = 50;
    private static ImageCache instance;

    private ImageCache() {
    }

    /**
     * Created lazily on first use; ImageCache has no instance fields, so the instance only serves
     * as the receiver of loadImage.
     */
    public static ImageCache getInstance() {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }


    public interface LoadCallback {
        void onLoaded(ImageGalleryInfo info);

        void onLoadFailed(ImageGalleryInfo info);
    }

    /**
     * For a null info or empty URL, failure is reported synchronously on the caller's thread.
     * Otherwise the download runs on BackgroundExecutor and the result is delivered on the UI
     * thread. With a null callback nothing is downloaded.
     */
    public void loadImage(final ImageGalleryInfo info, final LoadCallback callback) {
        if (info == null || TextUtils.isEmpty(info.url)) {
            if (callback != null) {
                callback.onLoadFailed(info);
            }
            return;
        }

        // The URL is captured now, so a later change to info.url does not change which file is
        // downloaded.
        final String url = info.url;

        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    // Downloading straight to the cache path means a later isCached() call for
                    // this URL finds the file.
                    final String cachePath = getCachePath(url);
                    final boolean result = HttpClient.downloadFile(url, cachePath);
                    BrowserNavigator.postToUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (result) {
                                // localPath is set only on success, on the UI thread, just before
                                // the callback reads it.
                                info.localPath = cachePath;
                                callback.onLoaded(info);
                            } else {
                                callback.onLoadFailed(info);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs on the background executor. With 51 entries all 51 are deleted, and with 50 none are.
     * Any exception is printed and swallowed.
     */
    public static void clearCache() {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String dirPath = CacheDirUtils.getCacheDir();

                try {
                    File cacheDir = new File(dirPath);
                    boolean clear = false;
                    File[] subfiles = null;
                    if (cacheDir.exists() && cacheDir.isDirectory()) {
                        subfiles = cacheDir.listFiles();
                        if (subfiles.length > MAX_IMAGE_CACHE_COUNT) {
                            clear = true;
                        }
                    }

                    if (clear && subfiles != null) {
                        for (File file : subfiles) {
                            file.delete();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }


    /**
     * Returns null for a null or empty URL. Otherwise the result is the cache directory string
     * followed directly by the 32-character MD5 hex of the URL; no separator is added here.
     */
    public static final String getCachePath(String url) {
        String filePath = null;
        if (!TextUtils.isEmpty(url)) {
            String dirPath = CacheDirUtils.getCacheDir();
            filePath = dirPath + CryptoUtils.md5Hex(url);
        }
        return filePath;
    }

    /**
     * An empty URL returns false without touching the file system.
     */
    public static final boolean isCached(String url) {
        if (!TextUtils.isEmpty(url)) {
            String filePath = getCachePath(url);
            return FileUtils.fileExists(filePath);
        }
        return false;
    }


    /**
     * Does blocking file I/O and is called by the dialog from a background thread, so the toast is
     * posted back to the UI thread. The saved name is the MD5 hex of the URL plus the detected
     * type; for example, type "gif" gives "<md5>.gif", so saving the same image twice targets the
     * same file. The result stays false for a null info, an empty localPath, a missing source
     * file, or a copy that throws.
     */
    static void saveImage(ImageGalleryInfo info) {
        boolean result = false;
        if (info != null) {
            if (!TextUtils.isEmpty(info.localPath)) {
                String saveFileName = CryptoUtils.md5Hex(info.url) + "." + info.fileType;
                String toFile = buildSavePath(saveFileName);
                File fromFile = new File(info.localPath);
                if (fromFile.exists()) {
                    try {
                        File destFile = new File(toFile);
                        FileUtils.copyFile(fromFile, destFile);
                        // Success is judged by whether the destination exists after the copy.
                        if ((!TextUtils.isEmpty(toFile)) && destFile.exists()) {
                            BitmapUtils.scanMediaFile(AppContext.getAppContext(), toFile);
                            result = true;
                        } else {
                            result = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        final int messageId;
        if (result) {
            messageId = R.string.save_success_message;
        } else {
            messageId = R.string.collect_save_failure_message;
        }
        BrowserNavigator.postToUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppContext.getAppContext(), messageId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Adds a separator to the configured download directory when it lacks one; for example,
     * "downloads" becomes "downloads/" before the file name. Returns null for an empty name.
     */
    private static String buildSavePath(String saveFileName) {
        String toFile = null;
        if (!TextUtils.isEmpty(saveFileName)) {
            String dir = AppConfig.getInstance().getDownloadPath();
            if (dir != null && !dir.endsWith(File.separator)) {
                dir = dir + File.separator;
            }
            toFile = dir + saveFileName;
        }
        return toFile;
    }

}
