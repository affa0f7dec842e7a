/*
 * Pushes local note changes to the server for one account during a NoteSync run. collectPushNotes
 * fills three shared lists from NoteDao: pushQueue for notes whose meta is pushed, metaPushedNotes
 * for notes whose images and content are uploaded, and pendingNotes, whose survivors are also
 * queued for meta. pushNewData then runs pushMetaList over pushQueue and, only if every meta push
 * succeeded, pushContentList over metaPushedNotes. pushMeta, pushNoteContent and pushImage retry
 * failed steps up to a limit and hand the last server answer to syncTask.setServerInfo.
 */
package com.mx.garralia.note.sync;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mx.garralia.db.DatabaseMigrator;
import com.mx.garralia.db.DatabaseMigrator.ImageDownloadResult;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.db.NoteDao;
import com.mx.garralia.note.db.NoteSyncDao;
import com.mx.garralia.note.importer.NoteImageDownloader;
import com.mx.garralia.note.utils.AnonymousNoteManager;
import com.mx.garralia.note.utils.NoteContentManager;
import com.mx.garralia.note.utils.NoteImageManager;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.syncutils.SyncResult;
import com.mx.brisarex.utils.CryptoUtils;
import com.mx.brisarex.utils.FileUtils;
import com.mx.brisarex.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class NotePushData {
    private final String logTag = "NotePushData";
    /**
     * Notes sent through pushMeta, in the order collectPushNotes appends them; anonymous notes in
     * it get their content pushed instead of their meta.
     */
    private List<Note> pushQueue = new LinkedList<Note>();
    /**
     * Notes whose images and content body are uploaded after the meta pass; hasPushedMeta also
     * scans it to filter pendingNotes.
     */
    private List<Note> metaPushedNotes = new LinkedList<Note>();
    /**
     * Replaced by the NoteDao query in collectPushNotes and then filtered; pushParentMeta looks up
     * parent folders here.
     */
    private List<Note> pendingNotes = new ArrayList<Note>();
    /**
     * Checked for null before isCancelled in several places, but pushMeta, pushNoteContent and
     * pushImage call it directly, so those need a task.
     */
    private NoteSync syncTask = null;
    private SQLiteDatabase database = null;
    private String userId = null;
    
    /**
     * accountName is kept as userId and passed to every content, image and anonymous-note lookup.
     */
    public NotePushData(NoteSync task, SQLiteDatabase db, String accountName) {
        syncTask = task;
        database = db;
        userId = accountName;
    }
    
    /**
     * Returns false only when the task is cancelled right after collecting; meta or content
     * failures still return true and show up through the error flags and the task's server info.
     */
    public boolean pushNewData(){
        Logger.logInfo(logTag, "pushNewDataToServer");
        boolean ret = false;        
        collectPushNotes();
        if (syncTask != null && syncTask.isCancelled()){
            return ret;
        }
        // Clears both error flags so the push steps below can set them afresh for this run.
        NoteUtils.setUploadErrorFlag(false);
        NoteUtils.setServerErrorFlag(false);

        // Content is pushed only when pushMetaList returns true, so one failed meta push skips
        // every content upload in this run.
        if (pushMetaList(pushQueue)){
            pushContentList(metaPushedNotes);
        }
        return true;
    }
    
    /**
     * Collects the notes to push into pushQueue, metaPushedNotes and pendingNotes.
     * The order in which the lists are filled is the order of the push.
     */
    private boolean collectPushNotes(){
        Logger.logInfo(logTag, "getPushNoteList");
        List<Note> pushFolders = NoteDao.getMetaPushNotes(database, 1);
        pushQueue.addAll(pushFolders);
        
        List<Note> pushNotes = NoteDao.getMetaPushNotes(database, 2);
        pushQueue.addAll(pushNotes);
        
        // Content notes from queries 2 and 1 are split by classifyNotes between both lists, while
        // content notes from query 3 go straight to pushQueue.
        pushFolders = NoteDao.getContentPushNotes(database, 2);
        classifyNotes(pushFolders);
        
        pushFolders = NoteDao.getContentPushNotes(database, 1);
        classifyNotes(pushFolders);
        
        pushFolders = NoteDao.getContentPushNotes(database, 3);
        pushQueue.addAll(pushFolders);
         
        pushFolders = NoteDao.getMetaPushNotes(database, 3);
        pushQueue.addAll(pushFolders);
        
        pushFolders = NoteDao.getPendingNotes(database, 3);
        pushQueue.addAll(pushFolders);
        
        // This assignment replaces the list rather than appending, so pendingNotes holds only this
        // query's result before filtering.
        pendingNotes = NoteDao.getPendingNotes(database, 1); 
        filterPendingNotes();
        return true;
    }
    
    /**
     * Status 1 notes are saved first and then routed by noteSize; notes with bit 1 of syncFlags
     * set go to the content list only if refreshNoteFileInfo succeeds; all others get a meta push
     * only.
     */
    private void classifyNotes(List<Note> notes){
        for (Note n : notes){
            if (n.status == 1) {
                NoteContentManager.getInstance().saveCurrentNote(userId, n);
                // created notes with content go to the content list
                if (n.noteSize <= 0){
                    pushQueue.add(n);
                }else{
                    metaPushedNotes.add(n);
                }
            } else if ((n.syncFlags & 1) > 0) {
                // If the file info can't be refreshed the note falls back to a meta-only push.
                if (NoteContentManager.getInstance().refreshNoteFileInfo(userId, n, true)){
                    metaPushedNotes.add(n);
                }else{
                    pushQueue.add(n);
                }
            }else{
                pushQueue.add(n);
            }
        }
    }
    
    private void filterPendingNotes(){
        // drop notes that are already in the content list as created notes
        ListIterator<Note> it = pendingNotes.listIterator();
        Note note = null;
        while (it.hasNext()){
            note = it.next();
            if (!hasPushedMeta(note.id)){
                continue;
            }else{
                // Removing through the iterator lets the ArrayList shrink during the walk without
                // a ConcurrentModificationException.
                it.remove();
            }
        }
        // Survivors land at the end of pushQueue, after every other queued note.
        pushQueue.addAll(pendingNotes);
    }

    /**
     * Linear scan: true only when metaPushedNotes holds a status 1 note with the same id.
     */
    private boolean hasPushedMeta(String noteId){
        boolean ret = false;
        for (Note n : metaPushedNotes){
            if (n.status == 1 && n.id.equals(noteId)){
                ret = true;
                break;
            }
        }
        return ret;
    }
    
    /**
     * Linear scan of the filtered pendingNotes; returns null when the id is absent, including
     * notes removed by filterPendingNotes.
     */
    private Note findPendingNote(String noteId){
        Note ret = null;
        for(Note note : pendingNotes){
            if (note.id.equals(noteId)){
                ret = note;
                break;
            }
        }
        return ret;
    }
    
    /**
     * Pushes the meta of each note; anonymous notes get their content pushed.
     * @return true if every push succeeded else false
     */
    private boolean pushMetaList(List<Note> folders) {
        // Stops at the first failed push and returns false; a cancel breaks out but leaves ret
        // true, so pushNewData still calls pushContentList, which checks the cancel itself.
        boolean ret = true;
        if (folders != null && folders.size() == 0)
            return ret;

        for (Note note : folders) {
            if (syncTask != null && syncTask.isCancelled())
                break;

            // Notes with accountType 0 that AnonymousNoteManager reports as anonymous skip the
            // meta step and run the full content push, whose result decides whether the list
            // continues.
            if ((note.accountType == 0) && AnonymousNoteManager.getInstance().isAnonymousNote(
                    database, userId, note)) {
                ret = pushNoteContent(note);
                if (!ret)
                    break;
                continue;
            }

            if (!pushMeta(note)) {
                ret = false;
                break;
            } else {
                continue;
            }
        }
        return ret;
    }
    
    private boolean pushMeta(Note note) {
        Logger.logInfo(logTag, "pushMeta:" + note.toString());
        boolean ret = false;
        // Counted retries stop the loop once retryTimes exceeds 3, so a note gets at most four
        // counted attempts; code 8 retries do not count.
        int retryTimes = 0;
        boolean shouldRetry = false;
        NoteUploadResult serverInfo = null;
        // Each pass picks the call from the current status, so a status change inside the loop
        // changes the next request.
        do {
            // syncStatus: 1 created, 2 modified, 3 deleted
            if (note.status == 1) {
                serverInfo = NoteSyncHelper.createMeta(note, syncTask);
            } else if (note.status == 2) {
                serverInfo = NoteSyncHelper.modifyMeta(note, syncTask);
            } else if (note.status == 3) {
                serverInfo = NoteSyncHelper.deleteMeta(note, syncTask);
            }

            // A null answer retries at once: continue jumps to the loop test and skips the sleep
            // below.
            if (serverInfo == null) {
                retryTimes++;
                shouldRetry = true;
                continue;
            } else if (serverInfo.isSuccess()
                    || (note.status == 3 && serverInfo.getRetCode() == 15)) {
                // a delete answered with code 15 counts as done
                ret = true;
                shouldRetry = false;
                updateNoteAfterPush(serverInfo.getVersion(), note);
                // Example: with local version 10, a returned 11 is saved, while 12 sets abort on
                // the result, which makes its isCancelled true for whoever reads the server info;
                // the note row was already updated above either way.
                if (serverInfo.getVersion() > 0) {
                    if (serverInfo.getVersion() > (syncTask.getLocalVersion() + 1)) {
                        // Something wrong, abort the sync
                        serverInfo.setAbort(true);
                    } else {
                        syncTask.saveVersion(serverInfo.getVersion());
                    }
                }
            } else if (serverInfo.getRetCode() == 8) {
                if (note.status == 1) {
                    note.status = 2;
                    note.version = serverInfo.getVersion();
                    shouldRetry = true;
                    continue;
                }
                shouldRetry = false;
            } else if (serverInfo.getRetCode() == 20) {
                NoteUtils.setServerErrorFlag(true);
                retryTimes++;
                shouldRetry = true;
                continue;
            } else if (serverInfo.getRetCode() == SyncResult.CODE_CONFLICT) {
                shouldRetry = false;
                MetaListResult metaResult = NoteSyncHelper.fetchMeta(syncTask, note);
                if (metaResult != null && metaResult.isSuccess()) {
                    updateNoteAfterPush(metaResult.getVersion(), note);
                    retryTimes++;
                    shouldRetry = true;
                    continue;
                }
                ret = true;
            } else if (serverInfo.isCancelled()) {
                shouldRetry = false;
            } else if (serverInfo.isFailure()) {
                retryTimes++;
                shouldRetry = true;
            } else {
                shouldRetry = false;
            }
            // Waits 10, 20 and then 30 seconds before the second, third and fourth attempts; an
            // interrupt restores the thread's interrupt flag and stops retrying.
            if (shouldRetry && retryTimes <= 3) {
                try {
                    Thread.sleep(retryTimes * 10 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    shouldRetry = false;
                }
            }
        } while (retryTimes <= 3 && shouldRetry);
        
        // The last answer, which may be null, is handed to the task whether the push worked or
        // not.
        syncTask.setServerInfo(serverInfo);

        return ret;
    }
    
    /**
     * Pushes the attachments and then the content of each note.
     * @return false if the sync was cancelled or the last content push failed
     */
    public boolean pushContentList(List<Note> notes){        
        Logger.logInfo(logTag, "pushNoteContentList");
        boolean ret = true;
        if (notes != null && notes.size() == 0){
            return ret;
        }

        for (Note note : notes) {
            // Notes with quoteFlag 5 are skipped without changing ret.
            if (note.quoteFlag == 5){
                continue;
            }else if (syncTask != null && syncTask.isCancelled()){
                ret = false;
                break;
            }
            // Content is pushed only after the attachment step succeeds; a failed attachment step
            // leaves ret as the previous note set it.
            if (pushNoteAttachment(note)){
                ret = pushNoteContent(note);
            }
        }
        return ret;
    }
    
    /**
     * One attempt runs preUpload, the block upload and endUpload; each retry restarts from
     * preUpload, and a final success also pushes a pending parent's meta.
     */
    public boolean pushNoteContent(Note note){
        Logger.logInfo(logTag, "pushNoteContent:"+note.toString());
        boolean result = false;
        boolean shouldRetry = false;
        int retryTimes = 0;
        NoteUploadResult serverInfo = null;
        do {
            // Content is reread on every attempt, from AnonymousNoteManager for accountType 0 and
            // from NoteContentManager otherwise.
            byte[] content = null;
            if (note.accountType == 0) {
                content = AnonymousNoteManager.getInstance().getContentBytes(userId, note.id);
            } else {
                content = NoteContentManager.getInstance().getContentBodyBytes(userId, note.id);
            }

            UploadResult uploadResult = NoteSyncHelper.preUpload(note, syncTask);
            Logger.logInfo(logTag, "preUpload:"+uploadResult);
            serverInfo = uploadResult;
            if (uploadResult == null) {
                retryTimes++;
                shouldRetry = true;
                continue;
            }else  if (uploadResult.getRetCode() == 8) {
                if (note.status == 1) {
                    note.status = 2;
                    note.version = uploadResult.getVersion();
                    shouldRetry = true;
                    continue;
                }
            } else if (uploadResult.getRetCode() == -1) {
                NoteUtils.setUploadErrorFlag(true);
                break;
            } else if (uploadResult.getRetCode() == 20) {
                NoteUtils.setServerErrorFlag(true);
                break;
            } else if (uploadResult.getRetCode() == SyncResult.CODE_CONFLICT) {
                MetaListResult metaResult = NoteSyncHelper.fetchMeta(syncTask, note);
                if (metaResult != null && metaResult.isSuccess()) {
                    updateNoteAfterPush(metaResult.getVersion(), note);
                    retryTimes++;
                    shouldRetry = true;
                    continue;
                }
                break;
            } else if (!uploadResult.isSuccess()) {
                retryTimes++;
                shouldRetry = true;
                continue;
            }
            shouldRetry = false;
            // Code 7 skips the block upload and goes straight to endUpload.
            if (uploadResult.getRetCode() != 7) {
                // upload the content file
                UploadResult uploadContRet = NoteSyncHelper.uploadBlocks(uploadResult, syncTask, content);
                Logger.logInfo(logTag, "uploadResult:"+uploadContRet);
                // A failed block upload restarts the sequence from preUpload without waiting, and
                // its result becomes the reported server info.
                if (uploadContRet == null || uploadContRet.isFailure()) {
                    // start again with pre upload
                    retryTimes++;
                    shouldRetry = true;
                    serverInfo = uploadContRet;
                    continue;
                }
            }   
            // tell the server the upload is done
            UploadResult endUploadRet = NoteSyncHelper.endUpload(uploadResult, syncTask);
            Logger.logInfo(logTag, "endResult:"+endUploadRet);
            serverInfo = endUploadRet;
            if (endUploadRet == null){
                retryTimes++;
                shouldRetry = true;
                continue;
            }else if (endUploadRet.isSuccess()) {
                result = true;
                updateNoteAfterPush(endUploadRet.getVersion(), note);
                // Same version guard as pushMeta: more than one past the local version sets abort,
                // otherwise the version is saved.
                if (endUploadRet.getVersion() > (syncTask.getLocalVersion() + 1)) {
                    // Something wrong, abort the sync
                    endUploadRet.setAbort(true);
                } else {
                    syncTask.saveVersion(endUploadRet.getVersion());
                }
                break;
            } else if (endUploadRet.getRetCode() == 8) {
                if (note.status == 1) {
                    note.status = 2;
                    note.version = endUploadRet.getVersion();
                    retryTimes++;
                    shouldRetry = true;
                    continue;
                }
                shouldRetry = false;
            } else if (endUploadRet.isCancelled()) {
                break;
            } else if (endUploadRet.isFailure()) {
                retryTimes++;
                shouldRetry = true;
            } else {
                shouldRetry = false;
            }
            if (shouldRetry && retryTimes <= 3) {
                try {
                    Thread.sleep(retryTimes * 10 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    shouldRetry = false;
                }
            }
        } while (retryTimes <= 3 && shouldRetry);
        
        syncTask.setServerInfo(serverInfo);
        // After a final success the parent push result replaces result, so a failed parent meta
        // push makes this method return false.
        if (serverInfo != null && serverInfo.isSuccess()){
            // push parent meta after push content
            result = pushParentMeta(note);
        }
        
        return result;
    }
    
    /**
     * If the note's parent is still pending, push the parent's meta.
     */
    private boolean pushParentMeta(Note note){
        // Returns true when the note has no parent or the parent is not in pendingNotes; such a
        // parent was also queued in pushQueue, so its meta may be pushed twice in one run.
        boolean ret = true;
        if (!TextUtils.isEmpty(note.parentId)){
            Note pendingFolder = findPendingNote(note.parentId);
            if (pendingFolder != null){
                ret = pushMeta(pendingFolder);
            }
        }
        return ret;
    }
    
    /**
     * Returns false when cancelled, while the note's images are still downloading, or when any
     * image could not be fetched or uploaded; a note without image URLs passes at once with its
     * thumbnail cleared.
     */
    public  boolean pushNoteAttachment(Note note) {
        Logger.logDebug(logTag, "begin pushNoteAttachment:" + note.toString());
        if (syncTask != null && syncTask.isCancelled()) {
            return false;
        }
        boolean result = false;
        String strContent = NoteContentManager.getInstance().getContentBodyString(userId, note.id);
        List<String> linkImages = NoteImageManager.getInstance().extractImageUrls(strContent);
        if (linkImages.size() == 0) {
            note.thumbUrl = "";
            result = true;
        } else {
            // A note whose download is still in progress keeps result false, so pushContentList
            // skips its content this run.
            boolean download = NoteImageDownloader.getInstance().isNoteInProgress(note.id);
            if (!download) {
                boolean pushFailed = false;
                boolean pushAllSuccess = true;
                for (int i = 0; i < linkImages.size(); i++) {
                    if (syncTask != null && syncTask.isCancelled()) {
                        pushAllSuccess = false;
                        break;
                    }
                    String fullUrl = linkImages.get(i);
                    Logger.logInfo(logTag, "pushNoteAttachment:" + fullUrl);
                    String fileName = NoteImageManager.getInstance().extractResourceId(fullUrl);
                    // Remote URLs without a resource id are only checked through getRemoteImage:
                    // download state 2 passes, any other state or a missing record marks the note
                    // for another download.
                    if (fullUrl.indexOf("http") == 0 && TextUtils.isEmpty(fileName)) {
                        ImageDownloadResult downloadResult = DatabaseMigrator.getRemoteImage(fullUrl);
                        if (downloadResult == null) {
                            pushFailed = true;
                            pushAllSuccess = false;
                            continue;
                        } else if (downloadResult.downloadState == 2) {
                            continue;
                        } else {
                            pushFailed = true;
                            pushAllSuccess = false;
                            continue;
                        }
                    }
                    // Local images with a resource id are uploaded only when no server URL is
                    // known for that id, and a missing image record is added first and read back;
                    // URLs that start with http and have a resource id match neither branch.
                    if (!TextUtils.isEmpty(fileName) && fullUrl.indexOf("http") != 0) {
                        String serverUrl = DatabaseMigrator.getImageUrlByHash(fileName);
                        if (TextUtils.isEmpty(serverUrl)) {
                            ImageDownloadResult downloadResult = DatabaseMigrator.getLocalImage(fullUrl);
                            if (downloadResult == null) {
                                DatabaseMigrator.addImage(fullUrl, fileName);
                                downloadResult = DatabaseMigrator.getLocalImage(fullUrl);
                            }
                            
                            // After an upload, the mirror URL that pushImage set on the record is
                            // also written to the image row found by its id.
                            if (pushImage(downloadResult, note.id)) {
                                ContentValues values = new ContentValues();
                                values.put("mu", downloadResult.mirrorUrl);
                                DatabaseMigrator.updateImage(downloadResult.id, values);
                            } else {
                                pushAllSuccess = false;
                            }
                        }
                    }
                }
                // Content is reread and saved as the temp body with local image references
                // resolved, whatever the upload outcome.
                strContent = NoteContentManager.getInstance().getContentBodyString(userId, note.id);
                String filterUrl = NoteContentManager.getInstance().resolveLocalImages(strContent);
                NoteContentManager.getInstance().saveTempContentBody(userId, filterUrl, note.id);

                // A failed remote image queues the whole note for download and keeps result false
                // even if every upload worked.
                if (pushFailed) {
                    note.setUserId(userId);
                    NoteImageDownloader.getInstance().queueNoteDownload(note);
                } else {
                    if (pushAllSuccess) {
                        Logger.logInfo(logTag, "Note push pushNoteAttachment success");
                        note.thumbUrl = NoteImageManager.getInstance().getFirstThumbnailUrl(filterUrl);
                        NoteContentManager.getInstance().saveCurrentNote(userId, note);
                    }
                    result = pushAllSuccess;
                }
            }
        }
        return result;
    }
  
    /**
     * Uploads an image of a note and stores its network url.
     */    
    public boolean pushImage(ImageDownloadResult downloadResult, String noteId){
        boolean result = false;
        if (syncTask != null && syncTask.isCancelled()){
            return result;
        }
        Logger.logInfo(logTag, "pushImage:" + downloadResult.toString());
        boolean shouldRetry = false;
        int retryTimes = 0;
        ImageUploadResult serverInfo = null;
        do {
            // Each attempt starts again from preUpload; a null preUpload stops at once, unlike
            // pushNoteContent, which retries it.
            ImageUploadResult uploadResult = ResourceSyncHelper.preUpload(downloadResult, syncTask, noteId);
            Logger.logInfo(logTag, "preUpload:"+uploadResult);
            serverInfo = uploadResult;
            if (uploadResult == null) {
                break;
            }else  if (uploadResult.getRetCode() == -1) {
                NoteUtils.setUploadErrorFlag(true);
                break;
            } else if (uploadResult.getRetCode() == 20) {
                NoteUtils.setServerErrorFlag(true);
                break;
            } else if (!uploadResult.isSuccess()) {
                retryTimes++;
                shouldRetry = true;
                continue;
            }
            shouldRetry = false;
            // ImageUploadResult treats code 7 as success, so that answer skips the file upload and
            // goes straight to commit.
            if (uploadResult.getRetCode() != 7) {
                // upload the image file
                String localPath = downloadResult.localUrl;
                String fileName = NoteImageManager.getInstance().extractResourceId(localPath);
                String cachePath = NoteImageManager.getInstance().getImagePath(fileName);
                File cacheFile = new File(cachePath);
                // A missing cached image file ends the push with result false.
                if (!cacheFile.exists()) {
                    break;
                }

                // The cached file bytes are encrypted with CryptoUtils before being sent.
                byte[] content = FileUtils.readBytes(cacheFile.getPath());
                content = CryptoUtils.encrypt(content);

                ImageUploadResult uploadContRet = ResourceSyncHelper.uploadBlocks(uploadResult, syncTask, content);
                Logger.logInfo(logTag, "uploadResult:"+uploadContRet);
                if (uploadContRet == null || uploadContRet.isFailure()) {
                    // start again with pre upload
                    retryTimes++;
                    shouldRetry = true;
                    serverInfo = uploadContRet;
                    continue;
                }
            }
            // tell the server the upload is done
            ImageUploadResult endUploadRet = ResourceSyncHelper.commitUpload(uploadResult, syncTask);
            Logger.logInfo(logTag, "endResult:"+endUploadRet);
            serverInfo = endUploadRet;
            // Null or failed commits retry at once, since continue skips the wait.
            if (endUploadRet == null) {
                retryTimes++;
                shouldRetry = true;
                continue;
            } else if (endUploadRet.isFailure()) {
                retryTimes++;
                shouldRetry = true;
                continue;
            } else if (endUploadRet.isSuccess()) {
                result = true;
                shouldRetry = false;
                // The server's remote URL becomes the mirror URL on the passed record, which
                // pushNoteAttachment then also writes to the image row.
                downloadResult.mirrorUrl = endUploadRet.getRemoteUrl();
                DatabaseMigrator.saveImage(downloadResult);
                break;
            } else if (endUploadRet.isCancelled()) {
                shouldRetry = false;
                break;
            } else if (endUploadRet.isFailure()) {
                retryTimes++;
                shouldRetry = true;
            } else {
                shouldRetry = false;
            }
            if (shouldRetry && retryTimes <= 3) {
                try {
                    Thread.sleep(retryTimes * 10 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    shouldRetry = false;
                }
            }
        } while (retryTimes <= 3 && shouldRetry);
        
        syncTask.setServerInfo(serverInfo);

        return result;
    }
    
    /**
     * Update note after created, modified, or deleted success
     */
    private boolean updateNoteAfterPush(int versionIndex, Note note){
        boolean ret = true;
        if (note.status == 1 || note.status == 2){
            ret = NoteSyncDao.updateSyncedNote(database, note, versionIndex);
        }else if (note.status == 3){
            NoteDao.removeNote(database, note, userId);
        }
        return ret;
    }
   
    /**
     * Copies the local state into updateNote, the status only if the local one is newer.
     */
    private void mergeNoteState(Note localNote, Note updateNote){
        if (localNote.version > updateNote.version){
            updateNote.status = localNote.status;
            updateNote.version = localNote.version;
        }else{
            updateNote.version = localNote.version;
        }
    }

}
