/*
 * Saves a screenshot of the current page as a note. The page is drawn into a bitmap on the calling
 * thread and stored, with a thumbnail, under a name taken from its MD5. A background task then
 * checks the file against the user's size limit and builds and saves the note around it. The
 * handler receives the result, with a size message when the limit is exceeded.
 */
package com.mx.garralia.note.collect.impl;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.text.TextUtils;
import android.webkit.WebView;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.db.DatabaseMigrator;
import com.mx.garralia.db.DatabaseMigrator.ImageDownloadResult;
import com.mx.garralia.intent.BrowserNavigator;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.utils.NoteImageManager;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.BitmapUtils;
import com.mx.brisarex.utils.CryptoUtils;
import com.mx.brisarex.utils.FileUtils;
import com.mx.brisarex.utils.ImageUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.worker.BackgroundExecutor;

import java.io.File;

public class CollectWebShotImpl extends CollectAbstract {

    private static final long LIMIT_MILLISECOND = 10000;
    public final String logTag = "CollectWebShotImpl";

    public CollectWebShotImpl(Note note) {
        super(note);
    }

    @Override
    public void save() {
        reportEvent(note.entryType);
        // Parent resolution runs before the WebView lookup, so a failed lookup still leaves the
        // last parent saved.
        if (prepareNote()) {
            WebView webView = BrowserNavigator.getWebView((Activity) null);
            if (webView == null) {
                notifyResult(false, "");
                reportFailure(note.entryType);
            } else {
            	Logger.logDebug(logTag, "catchWebShot:" + webView.getProgress());
                // Capture runs on the caller's thread; only the size check and the storage work
                // move to the background.
                String shotPath = captureWebView(webView);
                saveShot(shotPath);
                
            }
        }
    }

    private void saveShot(final String shotPath) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                boolean result = false;
                String msg = "";
                if (!TextUtils.isEmpty(shotPath)) {
                    String filePath = NoteImageManager.getInstance().getImagePath(shotPath);
                    File file = new File(filePath);
                    // A missing file, or a null or empty path, ends with false and an empty
                    // message.
                    if (file.exists()) {
                        // The size limit depends on the online user's level.
                        long maxSize = NoteUtils.getMaxNoteSize(AccountManager.getInstance().getOnlineUser().level);
                        if (file.length() > maxSize) {
                            // An oversize shot is deleted, and the message carries the limit
                            // formatted for display.
                            file.delete();
                            String maxSizeStr = android.text.format.Formatter.formatFileSize(AppContext.getAppContext(), maxSize).toString();
                            msg = String.format(AppContext.getAppContext().getString(R.string.note_size_save_extra), maxSizeStr);
                        } else {
                            result = attachShot(shotPath);
                        }
                    }
                }

                notifyResult(result, msg);
            }
        });
    }

    private String captureWebView(WebView webView) {
        Logger.logInfo(logTag ,"begin catchWebShotFromWebView");
        String imagePath = null;
        Picture snapShot = webView.capturePicture();
        int width = snapShot.getWidth();
        int height = snapShot.getHeight();
        // A zero-sized picture returns null. Once drawing starts, the path is the empty string
        // until the hash is known, so an out-of-memory error before that point returns empty,
        // which saveShot treats as failure.
        if (width > 0 && height > 0) {
        	Logger.logInfo(logTag ,"catchWebShotFromWebView:width:" + width + "height:" + height);
            imagePath = "";
            try {
                // RGB_565 uses two bytes per pixel with no alpha, so a 1080 by 5000 page needs
                // about 10.8 MB.
                Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                Canvas c = new Canvas(bmp);
                c.drawPicture(snapShot);
                // The bitmap is first written under a random name because its content hash is only
                // known after the file exists.
                String tempFileName = BitmapUtils.randomUuid();
                String tempPath = NoteImageManager.getInstance().getImagePath(tempFileName);
                ImageUtils.saveBitmap(bmp, tempPath);
                // the image is stored under the upper-case MD5 of its content
                imagePath = CryptoUtils.getFileMd5(new File(tempPath)).toUpperCase();
                if (!TextUtils.isEmpty(imagePath)) {
                    // Copying to the hash name means identical captures share one file. The
                    // temporary file is removed afterwards either way.
                    FileUtils.copyFile(new File(tempPath), new File(NoteImageManager.getInstance().getImagePath(imagePath)));
                    String thumbPath = NoteImageManager.getInstance().getThumbPath(imagePath);
                    NoteImageManager.getInstance().saveThumbnail(bmp, thumbPath);
                }
                new File(tempPath).delete();
            } catch (OutOfMemoryError error) {
                error.printStackTrace();
            }finally{
            	Logger.logInfo(logTag ,"end catchWebShotFromWebView");
            }
        }
        return imagePath;
    }

    private boolean attachShot(String shotPath) {
        boolean result = false;
        String shotTag = NoteImageManager.getInstance().buildResourceTag(shotPath);
        String shotid = DatabaseMigrator.getResourceId(shotPath);
        ImageDownloadResult attachItem = DatabaseMigrator.queryImageByUrl(shotPath);
        // When no stored image record matches the path, a new one is built from the tag, the path
        // and the resource id.
        if (attachItem == null) {
        	attachItem = new ImageDownloadResult().setFields(shotTag, "", shotPath, shotid);
        }
        String content;
        // When a resource id is found, it replaces the tag in both the body markup and the
        // thumbnail lookup.
        if (TextUtils.isEmpty(shotid)) {
            content = buildContent(note, shotTag);
        } else {
            content = buildContent(note, shotid);
            shotTag = shotid;
        }

        boolean insertAttament = true;
        // Only paths that isLocalFile rejects get an image record inserted; for local files the
        // note is saved directly.
        if (!DatabaseMigrator.isLocalFile(shotPath)) {
            insertAttament = DatabaseMigrator.insertImage(attachItem);
        }

        if (insertAttament) {
            note.thumbUrl = NoteImageManager.getInstance().getThumbnailUrl(shotTag);
            result = saveContent(content, false, false);
        }
        return result;
    }
}
