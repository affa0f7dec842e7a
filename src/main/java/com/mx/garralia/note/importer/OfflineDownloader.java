/*
 * Downloads content for folders flagged for offline use. startDownload queues those folders into a
 * shared pending list and polls them one at a time. downloadFolder walks each folder's children
 * and passes them to downloadNote. downloadNote syncs a note when needed, fetches its thumbnail
 * and server images, and marks the note downloaded once all its images succeed. One instance from
 * getInstance holds the queue and the flags, and cancel sets a flag that is checked between
 * folders, children and images.
 */
package com.mx.garralia.note.importer;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.db.DatabaseMigrator;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.db.NoteDao;
import com.mx.garralia.note.db.NoteTrashDao;
import com.mx.garralia.note.sync.NoteMerger;
import com.mx.garralia.note.sync.NoteSync;
import com.mx.garralia.note.utils.NoteContentManager;
import com.mx.garralia.note.utils.NoteImageManager;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.settings.SettingsHelper;
import com.mx.brisarex.dataurl.NetworkUtils;
import com.mx.brisarex.dataurl.HttpClient;
import com.mx.brisarex.utils.FileUtils;
import com.mx.brisarex.utils.Logger;

import java.util.LinkedList;
import java.util.List;

public class OfflineDownloader {
	private final String tag="OfflineFolderData";
	/**
	 * Folders waiting to be downloaded; pollNote takes them from the front.
	 */
	private final List<Note> pendingNotes=new LinkedList<>();
	private boolean cancelled=false;
	private boolean downloading=false;
	private static OfflineDownloader obj=null;
	private OfflineDownloader(){};
	/**
	 * Created lazily on the first call.
	 */
	public static OfflineDownloader getInstance(){
		if(obj==null) obj=new OfflineDownloader();
		return obj;
	}
	private boolean containsNoteId(String noteId){
		for (Note note: pendingNotes) {
			if(note.id.equals(noteId)){
				return true;
			}
		}
		return false;
	}
	/**
	 * Downloads the offline folders and their notes for the specified user.
	 */
	public void startDownload(SQLiteDatabase db,String userId){
		// When downloading is not allowed, nothing is queued and no download runs.
		if(isDownloadAllowed()){
			List<Note> list=NoteDao.queryOfflineFolders(db);
			for (Note note : list) {
				// Folders already in the queue by id are not added twice.
				if(!containsNoteId(note.id)){
					note.setUserId(userId);
					pendingNotes.add(note);
				}
			}
			Logger.logInfo(tag, "begin down startDownloadOffline: folders "+pendingNotes.size());
			downloading=true;
			// Clears any earlier cancel for this run. Folders left in the queue by a cancel stay
			// there for the next run.
			cancelled=false;
			while (true) {
				Note note=pollNote();
				if(note==null) break;
				if(cancelled) break;
				downloadFolder(note);
			}
			downloading=false;
		}
	}
	
	/**
	 * Returns false when auto sync is off. Mode 0 allows any network, mode 1 only a non-mobile
	 * connection, and any other mode is allowed. For example, mode 1 on mobile data returns false.
	 */
	public boolean isDownloadAllowed(){
		if(SettingsHelper.getInstance().isMoleboxAutoSyncEnabled()){
			int syncWifi= SettingsHelper.getInstance().getMoleboxSyncMode();
			Logger.logInfo(tag, "mobile:"+NetworkUtils.isMobileConnected()+" syncWifi:"+syncWifi);
			if(syncWifi==0){ // any Network
				return true;
			}else if(syncWifi==1 && !NetworkUtils.isMobileConnected()){ //only Wifi and it's wifi 
				return true;
			}else if(syncWifi!=1){ //other sync modes
				return true;
			}
		}
		return false;
	}
	/**
	 * True only when a network is available, the parent is not in trash, the note is new or
	 * flagged for offline, and isDownloadAllowed passes.
	 */
	public boolean shouldDownloadNote(SQLiteDatabase db,Note note){
		if(NetworkUtils.isNetworkAvailable()){
			Note noteFromDb=NoteDao.getNote(db, note.id);
			if(!NoteTrashDao.isInTrash(note.parentId)){ // not in trash 
				if( noteFromDb==null || noteFromDb.downOffline ){
					// new note or downOfflineFlag is true
					if(isDownloadAllowed()){
						return true;
					}
				}
			}
		}
		return false;
	}
	public void cancel(){
		cancelled=true;
	}
	
	public void downloadNote(Note note){
		if(cancelled) return;
		if(note==null) return;
		Logger.logInfo(tag, "begin downloadOffNote:"+note.toString());
		// Entries of type 3 are skipped entirely.
		if(note.entryType!=3){
			final SQLiteDatabase db=note.getDatabase();
			String userId=note.getUserId();
			if(NoteUtils.needsSync(note,userId)){
				// trigger syncing
				NoteSync sync = new NoteSync(db, AccountManager.getInstance().findUserById(userId));
				NoteMerger m=new NoteMerger(sync, db, userId);
				// If the merge fails the note is abandoned, and no thumbnail or images are
				// fetched.
				if(!m.merge(note, true).isSuccess()){
					// failed
					Logger.logError(tag, "download note failed:"+note.toString());
					return;
				}
			}
			Logger.logInfo(tag, "thumbUrl:"+note.thumbUrl);
			if(!TextUtils.isEmpty(note.thumbUrl)){
				String cacheKey=NoteImageManager.getInstance().getThumbName(note.thumbUrl);
				String filePath=NoteImageManager.getInstance().getThumbPath(cacheKey);
				// The thumbnail is fetched only when its cache file, whose path comes from the
				// URL, is missing.
				if(!FileUtils.fileExists(filePath)){
					HttpClient.downloadFile(note.thumbUrl, filePath);
				}
			}
			boolean allImageDownloadFinish=true;
			String content=NoteContentManager.getInstance().getContentBodyString(userId, note.id);
			List<String> uris=NoteImageManager.getInstance().extractImageUrls(content);
			for (String uri : uris) {
				// Checked again before each image, so losing the network, a settings change,
				// trashing or a cancel stops the loop and leaves the note unmarked.
				if(!shouldDownloadNote(db,note) || cancelled){
					return;
				}
				Logger.logInfo(tag, "begin downImageUrl: "+uri);
				// URIs starting with "file" or lacking the "MXRES" marker are skipped without
				// marking a failure.
				if(uri.indexOf("file")==0) continue;
				if(!uri.contains("MXRES")) continue; 
				DatabaseMigrator.ImageDownloadResult result = NoteImageDownloader.getInstance().downloadServerImage(uri);
				// Only downloadState 0 counts as success; any other state or a null result stops
				// the note being marked.
				if( result!=null && result.downloadState==0 ){
					// success
					String newUri=NoteImageManager.getInstance().buildResourceTag(NoteImageManager.getInstance().extractResourceId(uri));
					DatabaseMigrator.saveImageReference(NoteImageManager.getInstance().extractResourceId(newUri), note.id, userId);
				}else{
					// failed
					allImageDownloadFinish=false;
				}
			}
			// A note whose images were all skipped is still marked. Value 3 is what downloadFolder
			// treats as already offline.
			if(allImageDownloadFinish){
				// mark the note as downloaded
				ContentValues cv=new ContentValues();
				cv.put("download", 3);
				NoteDao.updateNote(db, note.id, cv);
			}
		}
	}
	public void downloadFolder(Note note){
		if(cancelled) return;
		if(note==null) return;
		Logger.logInfo(tag, "begin downloadOffFolder:"+note.toString());
		SQLiteDatabase db=note.getDatabase();
		// get children from db
		List<Note> noteList = NoteDao.queryChildren(db, note.id, 1);
		Note parentFolderFromDb;
		for (Note child : noteList) {
			// The folder is re-read before each child, so removing its offline flag, deleting it
			// or trashing it stops the walk.
			parentFolderFromDb=NoteDao.getNote(db, note.id);
			if(parentFolderFromDb==null || !parentFolderFromDb.downOffline){
				return;
			}
			if(NoteTrashDao.isInTrash(parentFolderFromDb.id)){
				return;
			}
			if(cancelled) return;
			if(isDownloadAllowed()){
				// Children in state 3 or state 1 are skipped.
				if(child.downloadState==3) continue; // already offline
				if(child.downloadState==1) continue;
				downloadNote(child);
			}else{
				// should not download/downloading now
				return;
			}
		}
	}
	/**
	 * Returns null when the queue is empty, which ends the loop in startDownload.
	 */
	public synchronized Note pollNote(){
		Note note=null;
		if(pendingNotes.size()>0){
			note=pendingNotes.remove(0);
		}
		return note;
	}
}
