package com.mx.brisarex.utils;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * File helpers on plain paths: existence, reading, writing, copying, moving and deleting files,
 * assets, and GZIP compression of byte blocks.
 */
public class FileUtils {
    private static final String TAG = "FileUtils";
    private static final int BUFFER_SIZE = 8192;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * True when a file or directory exists at the path; false for an empty path.
     */
    public static boolean fileExists(String path) {
        return path != null && path.length() > 0 && new File(path).exists();
    }

    /**
     * Creates the directory and its missing parents. True when the directory exists afterwards.
     */
    public static boolean createDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Deletes the file at the path; a directory is deleted with everything in it.
     *
     * @return true when nothing is left at the path
     */
    public static boolean deleteFile(String path) {
        if (path == null || path.length() == 0) {
            return false;
        }
        File file = new File(path);
        if (!file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            cleanDirectory(file);
        }
        return file.delete();
    }

    /**
     * Deletes everything inside the directory, keeping the directory itself.
     */
    public static void cleanDirectory(File dir) {
        File[] children = dir != null ? dir.listFiles() : null;
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                cleanDirectory(child);
            }
            if (!child.delete()) {
                Logger.logDebug(TAG, "cleanDirectory: could not delete " + child);
            }
        }
    }

    /**
     * Copies the content of one file to another, creating the target's parent directory and
     * replacing an existing target.
     *
     * @return true when the whole content was copied
     */
    public static boolean copyFile(File from, File to) {
        if (from == null || to == null || !from.isFile()) {
            return false;
        }
        File parent = to.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = null;
        try {
            in = new FileInputStream(from);
            return saveStream(in, to.getPath());
        } catch (IOException e) {
            Logger.logError(TAG, "copyFile " + from + " -> " + to + ": " + e);
            return false;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Moves a file to a new path. A plain rename is tried first; when that fails (for example
     * across file systems) the file is copied and the source deleted.
     *
     * @return true when the file is at the new path afterwards
     */
    public static boolean moveFile(String from, String to) {
        File src = new File(from);
        File dest = new File(to);
        if (!src.exists()) {
            return false;
        }
        if (dest.exists() && !dest.equals(src)) {
            dest.delete();
        }
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        if (src.renameTo(dest)) {
            return true;
        }
        if (copyFile(src, dest)) {
            src.delete();
            return true;
        }
        return false;
    }

    /**
     * Writes the whole stream to the path and closes the stream. A partly written file is
     * deleted.
     *
     * @return true when the stream was written to its end
     */
    public static boolean saveStream(InputStream in, String path) {
        if (in == null || path == null) {
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = null;
        boolean success = false;
        try {
            out = new FileOutputStream(file);
            copyStream(in, out);
            out.flush();
            success = true;
        } catch (IOException e) {
            Logger.logError(TAG, "saveStream " + path + ": " + e);
        } finally {
            closeQuietly(out);
            closeQuietly(in);
        }
        if (!success) {
            file.delete();
        }
        return success;
    }

    /**
     * Writes the bytes to the path, replacing what was there.
     */
    public static boolean writeBytes(byte[] data, String path) {
        if (data == null) {
            return false;
        }
        return saveStream(new ByteArrayInputStream(data), path);
    }

    /**
     * The whole content of the file, or null when it cannot be read.
     */
    public static byte[] readBytes(String path) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(file.length(), 32));
            copyStream(in, out);
            return out.toByteArray();
        } catch (IOException e) {
            Logger.logError(TAG, "readBytes " + path + ": " + e);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * The content of the file as UTF-8 text, or null when it cannot be read.
     */
    public static String readFile(String path) {
        byte[] data = readBytes(path);
        return data != null ? new String(data, UTF_8) : null;
    }

    /**
     * The content of an asset, or null when there is no such asset.
     */
    public static byte[] readAssetBytes(Context context, String assetPath) {
        InputStream in = null;
        try {
            in = context.getAssets().open(assetPath);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copyStream(in, out);
            return out.toByteArray();
        } catch (IOException e) {
            Logger.logDebug(TAG, "readAssetBytes " + assetPath + ": " + e);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * The content of an asset as UTF-8 text, or null when there is no such asset.
     */
    public static String readAssetText(Context context, String assetPath) {
        byte[] data = readAssetBytes(context, assetPath);
        return data != null ? new String(data, UTF_8) : null;
    }

    /**
     * GZIP-compresses the bytes.
     */
    public static byte[] compress(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        try {
            gzip.write(data);
        } finally {
            gzip.close();
        }
        return out.toByteArray();
    }

    /**
     * Expands bytes written by {@link #compress(byte[])}.
     */
    public static byte[] decompress(byte[] data) throws IOException {
        GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
        try {
            copyStream(gzip, out);
        } finally {
            gzip.close();
        }
        return out.toByteArray();
    }

    /**
     * The last path segment of a path or URL, e.g. "a.jpg" for "http://h/x/a.jpg".
     */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    /**
     * The part of a file name after its last dot, or "" when it has none.
     */
    public static String getExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        return dot >= 0 ? fileName.substring(dot + 1) : "";
    }

    /**
     * Everything after the last dot of the URL, e.g. "png?w=10" for "http://h/a.png?w=10"; the
     * caller cuts off what follows the extension. "" when the URL has no dot.
     */
    public static String getExtensionFromUrl(String url) {
        if (url == null) {
            return "";
        }
        int dot = url.lastIndexOf('.');
        return dot >= 0 ? url.substring(dot + 1) : "";
    }

    /**
     * Closes the stream, ignoring a null stream and any error.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Logger.logDebug(TAG, "closeQuietly: " + e);
            }
        }
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
