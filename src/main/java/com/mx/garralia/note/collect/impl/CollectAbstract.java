/*
 * Holds the steps the note collectors share: resolving the parent folder, normalising the title
 * and timestamps, writing the content body and database row, marking the note for sync, reporting
 * stats events and telling a UI handler the outcome. A subclass overrides whichever of save,
 * saveWebContent or saveImage its source needs; the base versions do nothing. The database and
 * user id default to the current ones at construction, and the chaining setters replace them.
 */
package com.mx.garralia.note.collect.impl;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.db.NoteSyncDao;
import com.mx.garralia.note.db.NoteSyncFlags;
import com.mx.garralia.note.collect.CollectHelper;
import com.mx.garralia.note.importer.NoteImageDownloader;
import com.mx.garralia.note.utils.NoteContentManager;
import com.mx.garralia.note.utils.NoteImageManager;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public abstract class CollectAbstract {
	protected Note note = null;
	protected SQLiteDatabase db = null;
	protected Handler handler = null;
	protected boolean markSync = false;
	protected String userId = null;

	protected String eventName = "";
	
	public final String tag = "CollectAbstract";

	public CollectAbstract(Note note) {
		db = BrowserDatabase.getInstance().getCurrentDatabase();
		userId = AccountManager.getInstance().getUserId();
		this.note = note;
	}

	public void save() {
	}

	public void saveWebContent(String content) {
	}
	
	public void saveImage (String imageUrl){
	    
	}

	/**
	 * Each setter returns this so configuration can be chained. Values should be set before a save
	 * method runs, because background work reads these fields later.
	 */
	public CollectAbstract setDatabase(SQLiteDatabase db) {
		this.db = db;
		return this;
	}

	public CollectAbstract setHandler(Handler handler) {
		this.handler = handler;
		return this;
	}

	public CollectAbstract setMarkSync(boolean markSync) {
		this.markSync = markSync;
		return this;
	}

	public CollectAbstract setUserId(String userId) {
		this.userId = userId;
		return this;
	}
	
	public CollectAbstract setEventName(String eventName) {
        this.eventName = eventName;
        return this;
    }

	/**
	 * Resolves the parent through NoteUtils.getNoteOrDefault with the fallback flag set. On
	 * success the note is moved to that folder and it becomes the remembered last parent. On
	 * failure the handler gets a failure result and false tells the caller to stop.
	 */
	protected boolean prepareNote() {
		boolean result = false;
		Note parentNote = NoteUtils.getNoteOrDefault(db, note.parentId, true);
		if (parentNote == null) {
			notifyResult(false, "");
		} else {
			note.parentId = parentNote.id;
			CollectHelper.saveLastParentId(parentNote.id);
			result = true;
		}

		return result;
	}

	protected void fillNote() {
		// A 250-character title is cut to its first 200 characters. A null or blank title becomes
		// the localized default title.
		String title = note.title != null ? note.title.trim() : null;
		if (TextUtils.isEmpty(title)) {
			title = AppContext.getString(R.string.note_new_title_empty);
		} else if (title.length() > 200) {
			title = title.substring(0, 200);
		}
		note.title = title;

		// All three timestamps share one clock reading, so a freshly collected note has equal
		// create, update and visit times.
		long currentTime = System.currentTimeMillis();
		note.visitTime = currentTime;
		note.updateTime = currentTime;
		note.createTime = currentTime;
		note.syncFlags = 1;
	}

	/**
	 * Nothing is sent when no handler was set. Receivers match what 1000 and tell success (arg1
	 * 256) from failure (arg1 512), with msg carried in obj.
	 */
	protected void notifyResult(boolean success, String msg) {
		if (handler != null) {
			Message message = handler.obtainMessage();
			message.what = 1000;
			if (success)
				message.arg1 = 256;
			else
				message.arg1 = 512;
			message.obj = msg;
			handler.sendMessage(message);
		}
	}

	protected void markNoteDirty() {
		if (markSync) {
			NoteSyncFlags.markForSync(db, note, false);
		}
	}
	
	/**
	 * A custom event name overrides the type mapping. Without one, types other than 1, 2, 3, 5 and
	 * 6 report nothing.
	 */
	protected void reportEvent(int type) {
	    if(!TextUtils.isEmpty(eventName)) {
	        StatsReporter.report(eventName);
	    } else if(type == 1) {
	        StatsReporter.report("collect_save_website");
	    } else if(type == 2) {
	        StatsReporter.report("collect_save_content");
	    } else if(type == 5) {
	        StatsReporter.report("collect_save_full_page");
	    } else if(type == 6) {
	        StatsReporter.report("collect_save_image");
	    } else if(type == 3) {
	        StatsReporter.report("collect_save_select");
	    }
    }
	
	/**
	 * With a custom event name, that name is reported twice: once plainly and once with the url,
	 * version and model map. Without one, only types 2 and 5 have failure events.
	 */
	protected void reportFailure(int type) {
	    if(!TextUtils.isEmpty(eventName)) {
            StatsReporter.report(eventName);
        }
	    
	    String failureEventName = eventName;
	    if(TextUtils.isEmpty(failureEventName)) {
	        if(type == 2) {
	            failureEventName = "collect_save_content_fail";
	        } else if(type == 5) {
	            failureEventName = "collect_save_full_page_fail";
	        }
	    }
	    
	    if(!TextUtils.isEmpty(failureEventName)) {
	        Map<String, String> kvs = new HashMap<String, String>();
	        kvs.put("url", note.url);
	        kvs.put("version", AppConfig.ANDROID_VERSION);
	        kvs.put("model", AppConfig.PHONE_MODEL);
	        StatsReporter.report(failureEventName, kvs);
	    }
	}

	/**
	 * When the note url is set, prefixes a link that uses the html-encoded url as both target and
	 * text. The image markup for resId is then appended.
	 */
	protected String buildContent(Note note, String resId) {
		Logger.logDebug(tag, "generateContent:" + resId);
		String outString = "";
		if (!TextUtils.isEmpty(note.url)) {
			String nodeUUID = "mxb-00000020-0000-0000-0000-000000000000";
			String encodedUrl = TextUtils.htmlEncode(note.url);
			outString = String.format("<a id = '%s' href=\"%s\">%s</a></br>", nodeUUID, encodedUrl, encodedUrl);
		}

		outString = outString + NoteImageManager.getInstance().buildImageHtml(resId, 0, 0);

		return outString;
	}

	/**
	 * The body file is written first under userId and note.id, so note.id must already be set.
	 * Empty data returns false without touching the database.
	 */
	protected boolean saveContent(String data, boolean newSummary, boolean newNote) {
		boolean saveResult = false;
		boolean result = false;
		if (!TextUtils.isEmpty(data)) {
			if (newSummary)
				note.summary = NoteContentManager.getInstance().extractSummary(data);
			result = NoteContentManager.getInstance().saveContentBody(userId, data, note.id);
		}

		if (result) {
			fillNote();
			SQLiteDatabase database = db;
			saveResult = NoteSyncDao.insertNote(database, note, true);
			if (saveResult) {
				markNoteDirty();
				// Only new notes get the user id set and are queued with the image downloader.
				if (newNote) {
				    note.setUserId(userId);
				    NoteImageDownloader.getInstance().queueNoteDownload(note);
				}
			} else {
				// If the row insert fails, the body file just written is deleted so no file is
				// left without a row.
				NoteContentManager.getInstance().deleteNoteFile(userId, note.id);
			}
		}

		return saveResult;
	}
}
