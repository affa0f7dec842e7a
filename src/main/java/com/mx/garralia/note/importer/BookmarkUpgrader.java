/*
 * Copies a bookmark tree from the database into notes. It does a breadth-first walk from parent 0,
 * and each folder's children come from one query. Folder rows (type 1) become note folders whose
 * id is the MD5 of their slash-joined title path. Bookmark rows (type 0) become notes whose id is
 * the MD5 of their URL, and any row whose id already exists is skipped. Top-level items land under
 * a fixed root folder that ensureRootFolder creates on demand. exportAsync runs the walk on a
 * background executor, then imports default notes and marks two fixed notes modified.
 */
package com.mx.garralia.note.importer;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.db.Favicons;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.db.NoteDao;
import com.mx.garralia.note.db.NoteSyncDao;
import com.mx.garralia.note.db.NoteSyncFlags;
import com.mx.garralia.syncutils.ImportAlertController;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.BitmapUtils;
import com.mx.brisarex.utils.CryptoUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.worker.BackgroundExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BookmarkUpgrader {
	public static final String LOG_TAG = "UpgradeBookmark";

	/**
	 * Creates the root folder only when it is absent, with a title made unique among its parent's
	 * children. It returns false only when the insert fails, and true if the folder already
	 * existed or was inserted, read back and marked for sync.
	 */
	public final boolean ensureRootFolder(SQLiteDatabase db) {
		if(!NoteDao.noteExists(db, "00000010-0000-0000-0000-000000000000")) {
			final String title = NoteDao.getUniqueTitle(db, AppContext.getString(R.string.note_default_my_collect),
					"00000001-0000-0000-0000-000000000000", "00000010-0000-0000-0000-000000000000");
			final Note folder = Note.createFolder("00000010-0000-0000-0000-000000000000",
					"00000001-0000-0000-0000-000000000000", title, 0);
			folder.localChange = 1;
			if(NoteSyncDao.insertNote(db, folder, false)) {
				final Note note = NoteDao.getNote(db, "00000010-0000-0000-0000-000000000000");
				NoteSyncFlags.markForSync(db, note, true);
				return true;
			} else {
				return false;
			}
		}
		return true;
	}
	/**
	 * Always returns true, even though ensureRootFolder's result is ignored; an existing root with
	 * an empty syncId is marked for sync.
	 */
	public final boolean checkRootFolder(SQLiteDatabase db) {
		final Note rootFolder = NoteDao.getNote(db, "00000010-0000-0000-0000-000000000000");
		if(rootFolder == null) {
			ensureRootFolder(db);
		} else {
			if(TextUtils.isEmpty(rootFolder.syncId)) {
				NoteSyncFlags.markForSync(db, rootFolder, true);
			}
		}
		return true;
	}
	
	public boolean exportToNoteDb(SQLiteDatabase db) {
		// A FIFO queue of bookmark folder ids still to visit. Because it is FIFO, a parent is
		// handled before its children, so folderPathMap and folderIdMap already hold the parent's
		// entry when a child looks it up.
		final LinkedList<Long> pendingList = new LinkedList<Long>();
		final Map<Long, String> folderPathMap = new HashMap<>();
		final Map<Long, String> folderIdMap = new HashMap<>();
		final List<Note> rootFolderList = new ArrayList<>();
		final Map<String, Note> extraNoteMap = new LinkedHashMap<>();
		// Seeds the walk with bookmark parent 0, which maps to an empty path and the fixed root
		// folder id.
		pendingList.add(0L);
		folderPathMap.put(0L, "");
		folderIdMap.put(0L, "00000010-0000-0000-0000-000000000000");
		while(!pendingList.isEmpty()) {
			final long folderId = pendingList.removeFirst();
			final Cursor c = BookmarkImportHelper.queryBookmarksByParent(db, folderId);
			try {
			Logger.logDebug(LOG_TAG, "exportToNoteDb: folderId:" + folderId + " count:" + c.getCount());
			final int idIndex = c.getColumnIndexOrThrow("_id");
			final int itemTypeIndex = c.getColumnIndexOrThrow("type");
			final int titleIndex = c.getColumnIndexOrThrow("title");
			final int folderIndex = c.getColumnIndexOrThrow("parent");
			final int urlIndex = c.getColumnIndexOrThrow("url");
			// A position counter that restarts for each folder and grows only for rows actually
			// inserted, so skipped rows leave no gaps.
			int index = 0;
			while(c.moveToNext()) {
				final int type = c.getInt(itemTypeIndex);
				final long parent = c.getLong(folderIndex);
				final long itemId = c.getLong(idIndex);
				String canonicalTitle = null;
				final String title = c.getString(titleIndex);
				Logger.logInfo(LOG_TAG, "exportToNoteDb: title:" + title + " type:" + type);
				if(type == 1) {
					// An untitled folder is never queued, so none of its descendants are visited.
					if(TextUtils.isEmpty(title)) {
						continue;
					}
					// For example, top-level "Work" gives "" + "/" + "Work" = "/Work", and its
					// child "News" gives "/Work/News".
					final String path = folderPathMap.get(parent) + "/" + title;
					// The folder is queued and mapped before the existence check, so an
					// already-imported folder's children are still walked and can resolve its id.
					pendingList.add(itemId);
					folderPathMap.put(itemId, path);
					// the folder id is derived from the hash of its path
					final String guid = CryptoUtils.md5(path.getBytes()).toUpperCase();
					folderIdMap.put(itemId, guid);
					if(NoteDao.noteExists(db, guid)) {
						continue;
					}
					final String parentId = folderIdMap.get(parent);
					// The root folder is ensured only when this folder sits directly under it.
					if(parentId.equals("00000010-0000-0000-0000-000000000000")) {
						if(!ensureRootFolder(db)) {
							return false;
						}
					}
					// Folder titles are cut to 30 characters, so a 45-character title keeps its
					// first 30.
					if(title.length() > 30) {
						canonicalTitle = title.substring(0, 30);
					} else {
						canonicalTitle = title;
					}
					String nTitle = NoteDao.getUniqueTitle(db, canonicalTitle, parentId, guid);
					final Note folder = Note.createFolder(guid, parentId, nTitle, index++);
					folder.folderFlag = 1;
					NoteSyncDao.insertNote(db, folder, false);
					if(parent == 0L) {
						rootFolderList.add(folder);
					}
					Logger.logInfo(LOG_TAG, "exportToNoteDb: folder:" + folder.toString());
				} else if(type == 0) {
					final String url = c.getString(urlIndex);
					// Identical URLs give the same id, so a URL found in two folders is inserted
					// only at its first position in walk order.
					final String guid = CryptoUtils.md5(url.getBytes()).toUpperCase();
					if(NoteDao.noteExists(db, guid)) {
						continue;
					}
					String parentGuid = null;
					if(parent == 0) {
						// 根目录直接放根目录
						parentGuid = "00000010-0000-0000-0000-000000000000";
						if(!ensureRootFolder(db)) {
							return false;
						}
					} else {
						parentGuid = folderIdMap.get(parent);
					}
					
					// saveNote later repeats this defaulting and the 200-character cut after
					// trimming.
					if(TextUtils.isEmpty(title)) {
						canonicalTitle = AppContext.getString(R.string.note_new_title_empty);
					} else if(title.length() > 200) {
						canonicalTitle = title.substring(0, 200);
					} else {
						canonicalTitle = title;
					}
					final Note note = Note.createNote(guid, parentGuid, canonicalTitle, index++);
					note.url = url;
					note.entryType = 1;
					saveNote(db, note);
					Logger.logInfo(LOG_TAG, "exportToNoteDb: note:" + note.toString());
				}
			}
			} finally {
				c.close();
			}
		}
		// Runs after the walk, so the root exists and is queued for sync even when no bookmarks
		// were imported; then column "ot" on the root is set to 1.
		checkRootFolder(db);
		ContentValues cv = new ContentValues();
		cv.put("ot", 1);
		NoteDao.updateNote(null, "00000010-0000-0000-0000-000000000000", cv);
		
		// LinkedHashMap keeps these saves in insertion order.
		if(extraNoteMap.size() >0) {
			final Set<String> keys = extraNoteMap.keySet();
			for(String key : keys) {
				saveNote(db, extraNoteMap.get(key));
			}
		}
		
		return true;
	}
	
	/**
	 * Trims the title, uses the default empty-title string for a null or blank title, and cuts it
	 * to 200 characters. It stamps the times with the current milliseconds, sets status 1 and
	 * inserts. A favicon entry is stored only when the insert succeeds.
	 */
	public boolean saveNote(SQLiteDatabase db, Note note) {
		String canonicalTitle = null;
		if(note.title != null) {
			canonicalTitle = note.title.trim();
		}
		if(TextUtils.isEmpty(canonicalTitle)) {
			canonicalTitle = AppContext.getString(R.string.note_new_title_empty);
		} else if(canonicalTitle.length() > 200) {
			canonicalTitle = canonicalTitle.substring(0, 200);
		}
		
		note.title = canonicalTitle;
		final long now = System.currentTimeMillis();
		note.updateTime = now;
		note.updateTime = now;
		note.createTime = now;
		note.status = 1;
		final boolean result = NoteSyncDao.insertNote(db, note, false);
		if(result) {
			Favicons.Store.saveIfAbsent(note.url, null);
		}
		return result;
	}
	
	public void exportAsync(final SQLiteDatabase db) {
		final Runnable run = new Runnable() {
			@Override
			public void run() {
				// The manual-import flag stays set for the whole run, and the finally block clears
				// it even after an exception.
				ImportAlertController.getInstance().setManualImporting(true);
				try {
					// The follow-up steps run only after a successful walk; exceptions are caught
					// and printed here rather than thrown onto the executor.
					if(exportToNoteDb(db)) {
						BookmarkImportHelper.setAnonymousImported(true);
						DefaultNoteImporter importer = new DefaultNoteImporter(AccountManager.getInstance().getGuestUser());
						importer.importDefaultNotes(db);
						NoteDao.markModified(db, "00000001-0000-0000-0000-000000000000");
						NoteDao.markModified(db, "00000002-0000-0000-0000-000000000000");
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					ImportAlertController.getInstance().setManualImporting(false);
				}
			}
		};
		// Runs one second later on the background executor.
		BackgroundExecutor.getInstance().executeDelayed(run, 1000L);
	}
}
