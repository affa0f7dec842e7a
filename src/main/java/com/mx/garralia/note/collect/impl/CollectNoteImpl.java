/*
 * Saves a note as a database row without a content body. After the parent folder is resolved, the
 * row is inserted on a background thread and the handler gets the result.
 */
package com.mx.garralia.note.collect.impl;

import com.mx.garralia.db.Favicons;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.db.NoteSyncDao;
import com.mx.brisarex.worker.BackgroundExecutor;

public class CollectNoteImpl extends CollectAbstract {

	public CollectNoteImpl(Note note) {
		super(note);
	}

	@Override
	public void save() {
	    // The event is reported before the parent check, so it is counted even when resolution
	    // fails.
	    reportEvent(note.entryType);
	    
		if (prepareNote()) {
			BackgroundExecutor.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					boolean result = saveToDb();
					notifyResult(result, "");
				}
			});
		}
	}

	private boolean saveToDb() {
		fillNote();

		boolean result = NoteSyncDao.insertNote(db, note, true);
		if (result) {
			Favicons.Store.saveIfAbsent(note.url, null);
			markNoteDirty();
		}
		return result;
	}
}
