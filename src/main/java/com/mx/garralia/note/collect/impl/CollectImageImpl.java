/*
 * Collects one image into a note. The parent folder is resolved on the caller's thread. A
 * background task then downloads a web url or imports a file url from its local path, builds the
 * note body around the image and saves it. The handler finally receives the outcome.
 */
package com.mx.garralia.note.collect.impl;

import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.mx.garralia.db.DatabaseMigrator;
import com.mx.garralia.db.DatabaseMigrator.ImageDownloadResult;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.importer.NoteImageDownloader;
import com.mx.garralia.note.utils.NoteImageManager;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.worker.BackgroundExecutor;
import com.mx.brisarex.worker.MxAsyncTaskRequest;

public class CollectImageImpl extends CollectAbstract {
    private final String logTag = "CollectImageImpl";
	public CollectImageImpl(Note note) {
		super(note);
	}
 
	@Override
    public void saveImage(String imageUrl) {
        if (prepareNote()) {
            ImageDownloadTask request = new ImageDownloadTask(handler, 8388634, imageUrl, note.url);
            BackgroundExecutor.getInstance().execute(request);
            // The event is reported as soon as the task is queued, before the download result is
            // known.
            reportEvent(note.entryType);
        }
    }
	
	private boolean saveImageResult(ImageDownloadResult img){
	    boolean result = false;
	    String resId;
	    String content;
	    // A mirror url takes priority over the local url as the resource id, and that same id
	    // feeds both the body markup and the thumbnail.
	    if(TextUtils.isEmpty(img.mirrorUrl)){
	        content = buildContent(note, img.localUrl);
	        resId = img.localUrl;
	    }else{
	        content = buildContent(note, img.mirrorUrl);
	        resId = img.mirrorUrl;
	    }
	    note.thumbUrl = NoteImageManager.getInstance().getThumbnailUrl(resId);
	    // Passes newNote false, so this note is not queued with the image downloader.
	    result = saveContent(content, false, false);
	    if (result) {
	    	// The image hash is linked to the note only after the save succeeds.
	    	DatabaseMigrator.saveImageReference(img.hash, note.id, userId);
	    }
	    return result;
	}
	
	class ImageDownloadTask extends MxAsyncTaskRequest {
        public String url = "";
        public String pageUrl = "";

        public ImageDownloadTask(Handler handler, int what, String url, String pageUrl) {
            super(handler, what);
            this.url = url;
            this.pageUrl = pageUrl;
        }

        @Override
        protected void doInBackground() {
            ImageDownloadResult fileResult = null;
            // indexOf equal to 0 is a prefix test, so https urls also match this branch.
            if (url.indexOf("http") == 0) {
                fileResult = NoteImageDownloader.getInstance().downloadWebImage(url, pageUrl);
            } else if (url.indexOf("file") == 0) {
                Logger.logDebug(logTag, "imageUri:" + url);
                Uri imageUri = Uri.parse(url);
                Logger.logDebug(logTag, "imagePath:" + imageUri.getPath());
                fileResult = NoteImageDownloader.getInstance().importLocalImage(imageUri.getPath());
            } else if (url.indexOf("content") == 0) {
            }
            boolean downloadResult = false;
            // Success needs a result with a non-empty hash and download state 0. Schemes that no
            // branch handles, such as content urls, leave the result null and end in failure.
            if (fileResult != null && !TextUtils.isEmpty(fileResult.hash)
                    && fileResult.downloadState == 0) {
                downloadResult = saveImageResult(fileResult);
            }

            notifyResult(downloadResult, "");
        }
    }
}
