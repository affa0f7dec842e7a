package com.mx.garralia.downloads;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.mx.brisarex.utils.AppContext;

import java.io.File;

/**
 * File names and places of downloads: the name a url would be saved under, and a free path for it
 * in the download folder.
 */
public class DownloadHelper {
    private static DownloadHelper sInstance;

    public static synchronized DownloadHelper getInstance() {
        if (sInstance == null) {
            sInstance = new DownloadHelper();
        }
        return sInstance;
    }

    private DownloadHelper() {
    }

    /**
     * The download folder: the app's external downloads folder, or one in its files when there is
     * no external storage.
     */
    public File getDownloadDir() {
        Context context = AppContext.getAppContext();
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = new File(context.getFilesDir(), "downloads");
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The name from the content disposition or the url; defaultName when neither gives a real one.
     */
    public String guessFileName(String url, String contentDisposition, String mimeType, String defaultName) {
        String guessed = URLUtil.guessFileName(url, contentDisposition, mimeType);
        boolean generic = guessed == null || guessed.startsWith("downloadfile");
        if (generic && defaultName != null && !defaultName.isEmpty()) {
            guessed = defaultName;
        }
        if (guessed != null && guessed.indexOf('.') < 0 && mimeType != null) {
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (extension != null) {
                guessed = guessed + "." + extension;
            }
        }
        return guessed == null ? null : guessed.replaceAll("[/\\\\:*?\"<>|]", "_");
    }

    /**
     * A path in the download folder for the file that no file uses yet ("a.jpg", "a-1.jpg", ...).
     */
    public String buildFilePath(String url, String contentDisposition, String mimeType, String fileName) {
        String name = guessFileName(url, contentDisposition, mimeType, fileName);
        if (name == null || name.isEmpty()) {
            name = "download";
        }
        File dir = getDownloadDir();
        File file = new File(dir, name);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }
}
