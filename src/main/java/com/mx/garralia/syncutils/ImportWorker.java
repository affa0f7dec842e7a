/*
 * Tracks, for each signed-in user, the import of three data types keyed "infobox", "quickdial" and
 * "pwd_master", and drives the dialogs that offer, run and report it. The constructor reads row
 * counts from the browser database and stored flags to give each ImportItem its first status.
 * startImport resets the flags, marks every item as importing and starts the syncs. Callers then
 * report results through updateImportItem and updateShareImport, and checkImportResult shows
 * either success or a retry dialog. Every preference key includes the online user's uid, so all
 * flags are per user.
 */
package com.mx.garralia.syncutils;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.intent.BrowserNavigator;
import com.mx.garralia.note.db.NoteDao;
import com.mx.garralia.note.sync.NoteSync;
import com.mx.garralia.quickdial.sync.QuickDialSync;
import com.mx.garralia.widget.ToastManager;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.utils.PreferenceUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImportWorker {
	public static final String LOG_CAT = "ImportAlertController";
	/**
	 * Used both as the prefix of every preference key and as the suffix of the first-import key,
	 * which becomes "mx_import_" + uid + "mx_import_".
	 */
	private static final String MX_IMPORT_KEY = "mx_import_";
	static enum ImportStatus {IMPORT_NONE, IMPORT_COMPLETE, IMPORT_IMPORTING, IMPORT_FAIL};
	private static final String IMPORT_STATUS_NOTE = "infobox";
	private static final String IMPORT_STATUS_QUICK_DIAL = "quickdial";
	private static final String IMPORT_STATUS_AUTO_FILL = "pwd_master";
	private static final String MX_HAS_FIRST_START_IMPORT = "mx_has_first_start_import";

    /**
     * Insertion-ordered map shared with ImportAlertView, which reads the statuses and may rewrite
     * them while building dialog text.
     */
    private Map<String, ImportItem> importItems;
	/**
	 * Set by the guest alert's accept button; when true, cancelling the failure dialog skips the
	 * reimport hint.
	 */
	private boolean manualImport = false;
	
	public ImportWorker() {
		importItems = buildImportItems();
	}
	
    /**
     * Queries the database and preferences on the calling thread and needs an online user, because
     * the log line and every preference key read its fields.
     */
    private static Map<String, ImportItem> buildImportItems() {
        Map<String, ImportItem> itemsMap = new LinkedHashMap<String, ImportItem>();
        logMessage("user = " + AccountManager.getInstance().getOnlineUser().userName);
		
        ImportItem importNote = createImportItem(IMPORT_STATUS_NOTE);
        itemsMap.put(IMPORT_STATUS_NOTE, importNote);
        logMessage(importNote.toString());
		
		ImportItem importQuickDial = createImportItem(IMPORT_STATUS_QUICK_DIAL);
		itemsMap.put(IMPORT_STATUS_QUICK_DIAL, importQuickDial);
		logMessage(importQuickDial.toString());
		
		ImportItem importPassword = createImportItem(IMPORT_STATUS_AUTO_FILL);
		itemsMap.put(IMPORT_STATUS_AUTO_FILL, importPassword);
		logMessage(importPassword.toString());
		
		return itemsMap;
    }
    
    private static ImportItem createImportItem(String itemName) {
    	SQLiteDatabase database = BrowserDatabase.getInstance().getDefaultDatabase();
    	int importCount = countImportItems(database, itemName);
    	return new ImportItem(itemName, importCount, getImportStatus(itemName, importCount));
    }
    
	/**
	 * Updates counts only; statuses stay as they were, so an item can have rows and still be
	 * IMPORT_NONE.
	 */
	public void refreshCounts() {
		if (importItems != null) {
			for (ImportItem item : importItems.values()) {
				item.count = countImportItems(BrowserDatabase.getInstance().getDefaultDatabase(), item.name);
			}
		}
	}
    
	/**
	 * For example, 4 rows with the has-first-start flag set give FAIL when the stored per-type
	 * flag is true, and COMPLETE when it is false. 0 rows, or no flag, give NONE.
	 */
	private static ImportStatus getImportStatus(String typeName, int importCount) {
		if (importCount == 0)
			return ImportStatus.IMPORT_NONE;
    	if (!hasFirstImportStart()) {
    		return ImportStatus.IMPORT_NONE;
    	}
    	return isShareImported(typeName) ? ImportStatus.IMPORT_FAIL : ImportStatus.IMPORT_COMPLETE;
	}
	
	/**
	 * Passwords and quick dial count every row of their tables. Notes are the sum of note and
	 * bookmark counts for two fixed id strings, returned straight from the try. Any exception is
	 * printed, and with no cursor the result is 0.
	 */
	private static int countImportItems(SQLiteDatabase database, String typeName) {
		int itemCount = 0;
		Cursor cursor = null;
		try {
			if (IMPORT_STATUS_AUTO_FILL.equals(typeName)) {
				cursor = database.rawQuery("select * from mxmagicfill", null);
			} else if (IMPORT_STATUS_NOTE.equals(typeName)) {
			    int noteCount = NoteDao.countNotes(database, "00000001-0000-0000-0000-000000000000");
			    int bookmarkCount = NoteDao.countBookmarks(database, "00000002-0000-0000-0000-000000000000");
			    return noteCount + bookmarkCount;
			} else {
				cursor = database.rawQuery("select * from mxquickdial", null);
			}
			if (cursor == null)
				return itemCount;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The count must be read before the cursor is closed.
			if (null != cursor) {
				itemCount = cursor.getCount();
				cursor.close();
			}
		}
		return itemCount;
	}
	
	/**
	 * Fields are package-private and are changed directly by this class and by ImportAlertView.
	 */
	static class ImportItem {
		String name;
		int count;
		ImportStatus status;
		
		public ImportItem(String name, int count, ImportStatus status) {
			super();
			this.name = name;
			this.count = count;
			this.status = status;
		}
		
		@Override
		public String toString() {
			return name + " count=" + count + " status=" + status;  
		}
	}

    public boolean hasFailedImport() {
		if (importItems != null) {
			for (ImportItem item : importItems.values()) {
				if (item.status == ImportStatus.IMPORT_FAIL)
					return true;
			}
		}
    	return false;
    }
    
	/**
	 * Defaults to true, so a user with no stored flag is treated as never having been offered the
	 * import.
	 */
	public static boolean isFirstImport() {
		return PreferenceUtils.getPreferences(AppContext.getAppContext()).getBoolean(getImportPrefKey(MX_IMPORT_KEY), true);
	}
	
	public void clearFirstImportFlag() {
		logMessage("set first import false");
		PreferenceUtils.putBoolean(AppContext.getAppContext(), getImportPrefKey(MX_IMPORT_KEY), false);
	}
	
    /**
     * getImportStatus returns NONE for every item while this flag is false.
     */
    public void setFirstImportFlag(boolean flag) {
    	logMessage("set has first import = " + flag);
        PreferenceUtils.putBoolean(AppContext.getAppContext(), getImportPrefKey(MX_HAS_FIRST_START_IMPORT), flag);
    }
    
    private static boolean hasFirstImportStart() {
        return PreferenceUtils.getPreferences(AppContext.getAppContext()).getBoolean(getImportPrefKey(MX_HAS_FIRST_START_IMPORT), false);
    }
    
    public synchronized boolean isImporting() {
        if (importItems != null) {
            for (ImportItem item : importItems.values()) {
                if (ImportStatus.IMPORT_IMPORTING == item.status) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * For uid "42" and type "infobox" the key is "mx_import_42infobox".
     */
    private static String getImportPrefKey(String key) {
    	return MX_IMPORT_KEY + AccountManager.getInstance().getOnlineUser().uid + key;
    }
	
	/**
	 * True means the last stored result for that type was a failure, because setShareImported
	 * stores the inverse of its flag.
	 */
	public static synchronized boolean isShareImported(String typeName) {
		return PreferenceUtils.getPreferences(AppContext.getAppContext()).getBoolean(getImportPrefKey(typeName), false);
	}
	
	public static synchronized void setShareImported(String typeName, boolean flag) {
		logMessage("set import share preference " + typeName + " " + (flag ? "success" : "fail"));
		// the stored value is true when the import failed
		PreferenceUtils.putBoolean(AppContext.getAppContext(), getImportPrefKey(typeName), !flag);
	}
	
	/**
	 * Writes a failure flag for every item, so a type whose sync never reports back reads as
	 * failed the next time items are built.
	 */
	public synchronized void resetImportItems() {
		if (importItems != null) {
			for (ImportItem item : importItems.values()) {
				setShareImported(item.name, false);
			}
		}
	}

	public boolean hasItemCount() {
		int count = 0;
		if (importItems != null) {
			for (ImportItem item : importItems.values()) {
				count += item.count;
			}
		}
		return count > 0;
	}
	
	/**
	 * Offers the import only on the first chance, to a signed-in user, when there are rows and at
	 * least one item is not complete. For example, counts 5, 0 and 0 with all statuses NONE give a
	 * total of 5 and allImportCompleted false, so the result is true when the other two checks
	 * hold.
	 */
	public boolean shouldShowImportAlert() {
		boolean isSignedIn = !AccountManager.getInstance().isOnlineAnonymous();
		boolean allImportCompleted = true;
		int totalCount = 0;
		if (importItems != null) {
			for (ImportItem item : importItems.values()) {
				boolean completed = item.status == ImportStatus.IMPORT_COMPLETE;
				totalCount += item.count;
				allImportCompleted = allImportCompleted && completed;
			}
		}
		boolean firstImport = isFirstImport();
		logMessage("isFirstImport = " + firstImport + " " + "isUserOnline = " + isSignedIn + " allImportCompleted = " + allImportCompleted + " totalCount = " + totalCount);
		return  firstImport && isSignedIn && !allImportCompleted && totalCount > 0;
	}
	
	public synchronized void updateShareImport(String typeName, boolean result) {
		setShareImported(typeName, result);
	}
	
	/**
	 * Uses the false variant of the message texts. Accepting starts the import and records whether
	 * it was manual. Cancelling clears the first-import flag, so shouldShowImportAlert returns
	 * false from then on; a cancel that was not manual also shows the reimport hint.
	 */
	public void showGuestImportAlert(final boolean manual, final boolean showMigrateTip) {
		if (importItems == null)
			return;
		
		ImportAlertView.showImportDialog(importItems, R.string.import_title_guest_data_tip, false, 
				R.string.import_button_import, R.string.common_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startImport(true);
						if (manual) {
                            ToastManager.getInstance().makeToast(R.string.import_status_importing, 0).show();
                        }
						manualImport = manual;
						dialog.dismiss();
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (!manual)
							showReimportHint(showMigrateTip);
						clearFirstImportFlag();
					}
				}, showMigrateTip);
	}
	
	/**
	 * Order matters. Persisted flags are reset to failed before the syncs start, so any result
	 * written by a sync overwrites the reset. The in-memory statuses are set to importing before
	 * the syncs are kicked off, since a sync asks shouldImport as soon as it runs.
	 */
	public void startImport(boolean firstFlag) {
		resetImportItems();  
		markAllImporting();
		ImportAlertController.getInstance().setManualImporting(true);
		QuickDialSync.startSync(0L, true);
		NoteSync.startSync(0L, true);
		SyncManager.getInstance().syncNow("auto_fill_syncer");
		// Clearing the first-import flag stops the alert from being offered again. The
		// has-first-start flag makes later-built statuses come from the stored per-type results
		// instead of NONE.
		clearFirstImportFlag();
		setFirstImportFlag(firstFlag);
		ImportAlertView.setLoadingBarVisibility(View.VISIBLE);
	}
	
	/**
	 * Confirming clears the has-first-start flag, so items built after that start as NONE.
	 */
	private void showReimportHint(final boolean showMigrateTip) {
		ImportAlertView.showTextDialog(null, R.string.import_title_tip, AppContext.getString(R.string.import_core_msg_reimport_hint), R.string.common_confirm, 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setFirstImportFlag(false);
						dialog.dismiss();
					}
				}, showMigrateTip);
	}
	
	/**
	 * True when every item is COMPLETE or FAIL, and also when the map is null or empty.
	 */
	public boolean isAllFinished() {
		if (importItems != null) {
			for (ImportItem item : importItems.values()) {
				if (!(ImportStatus.IMPORT_COMPLETE == item.status || ImportStatus.IMPORT_FAIL == item.status))
						return false;
			}
		}
		return true;
	}
	
	/**
	 * Passes no items, so the dialog has only a title and an OK button.
	 */
	public void showImportSuccess() {
		BrowserNavigator.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ImportAlertView.showTextDialog(null, R.string.import_title_success, null, R.string.common_ok, 
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}, false);
			}
		});
	}
	
	public void showContinueImport(final boolean showMigrateTip) {
		ImportAlertView.showImportDialog(importItems, R.string.import_title_continue, true, 
				R.string.import_button_continue, R.string.common_cancel, 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startImport(true);
				dialog.dismiss();
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showReimportHint(showMigrateTip);
				dialog.dismiss();
			}
		}, showMigrateTip);
	}
	
	/**
	 * Any exception is logged by its message only. If all items are complete, a success dialog
	 * lists them; otherwise a failure dialog offers a new import. Cancelling that dialog shows the
	 * reimport hint unless the import was manual.
	 */
	public void checkImportResult(final boolean showMigrateTip) {
		BrowserNavigator.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (noItemWithStatus(ImportStatus.IMPORT_COMPLETE)) {
						ImportAlertView.showTextDialog(importItems, R.string.import_title_success, null, R.string.common_ok, 
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}, showMigrateTip);
					} else {
						ImportAlertView.showImportDialog(importItems, R.string.import_title_fail, true, R.string.import_button_reimport, R.string.common_cancel, 
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										startImport(true);
										dialog.dismiss();
									}
								}, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (!manualImport)
											showReimportHint(showMigrateTip);
										dialog.dismiss();
									}
								}, showMigrateTip);
					}
				} catch (Exception e) {
					logMessage(e.getMessage());
				}
			}
		});
	}
	
	private void markAllImporting() {
		if (importItems != null) {
			for (ImportItem item : importItems.values()) {
				item.status = ImportStatus.IMPORT_IMPORTING;
			}
		}
	}

	/**
	 * Returns true only when every item has the given status, or when the map is null or empty; a
	 * single item with another status makes it false.
	 */
	private boolean noItemWithStatus(ImportStatus status) {
        if (importItems != null) {
            for (ImportItem item : importItems.values()) {
                if (status != item.status) {
                    return false;
                }
            }
        }
		return true;
	}
	
	/**
	 * Changes only the in-memory status; the stored flag is written separately through
	 * updateShareImport. Unknown type names are ignored.
	 */
	public void updateImportItem(String typeName, boolean successed) {
		if (importItems != null) {
			ImportItem item = importItems.get(typeName);
			if (item != null) {
				logMessage("update import info " + item.name + (successed ? " completed" : " failed"));
				item.status = successed ? ImportStatus.IMPORT_COMPLETE : ImportStatus.IMPORT_FAIL;
			}
		}
	}
	
	static void logMessage(String msg) {
		Logger.logDebug("ImportAlertController", msg);
	}

}
