/*
 * Defines the note sync task run through AbstractSync. pullFromServer and prepareUpload use
 * NoteMerger and the importers to bring server and local notes together, pushToServer hands local
 * changes to NotePushData and then pushes bookmarks, and resyncFromServer resets the stored
 * version to 0 and pulls everything again. Server answers are kept in the inherited serverInfo and
 * sent to the UI as SyncEvents when a run ends. startSync decides from account, network and
 * settings whether to schedule a run.
 */
package com.mx.garralia.note.sync;

import android.database.sqlite.SQLiteDatabase;

import com.mx.garralia.account.AccountInfo;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.event.ImportEvent;
import com.mx.garralia.event.SyncEvent;
import com.mx.garralia.intent.BrowserNavigator;
import com.mx.garralia.note.db.NoteDao;
import com.mx.garralia.note.importer.BookmarkSync;
import com.mx.garralia.note.importer.DefaultNoteImporter;
import com.mx.garralia.note.importer.GuestNoteImporter;
import com.mx.garralia.note.importer.OfflineDownloader;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.settings.SettingsHelper;
import com.mx.garralia.syncutils.AbstractSync;
import com.mx.garralia.syncutils.ImportAlertController;
import com.mx.garralia.syncutils.SyncManager;
import com.mx.garralia.syncutils.SyncResult;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.dataurl.NetworkUtils;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.utils.PreferenceUtils;

/**
 * Note sync task.
 */
public class NoteSync extends AbstractSync {
    private static final String LOG_TAG = "NoteSync";
    private boolean enabled2 = true;
    public NoteSync(){
        initPrefKeys();
    }
    
    /**
     * A null account falls back to the online user from AccountManager.
     */
    public NoteSync(SQLiteDatabase db, AccountInfo account) {
        database = db;
        setSyncAccount(account == null? AccountManager.getInstance().getOnlineUser(): account);
        initPrefKeys();
    }

    /**
     * Fills the inherited tableName and versionKey fields; both constructors call it.
     */
    private void initPrefKeys() {
        tableName = "pref_note_data_modified";
        versionKey = "pref_note_version";
    }

    @Override
    public boolean hasLocalChanges()
    {
        // A nonzero NoteDao change count means there is something to push.
        return NoteDao.getChangeCount(getDatabase()) > 0;
    }

    @Override
    public int getServerVersion()
    {
        // The answer is stored in serverInfo before the check; a failed answer yields -1.
        SyncResult result = NoteSyncHelper.fetchServerVersion(this);
        serverInfo = result;
        return result.isSuccess() ? result.getVersion() : -1;
    }

    @Override
    public boolean onSyncDone(boolean success)
    {
        // Posts the success event whatever success is, marks note data as loaded and returns
        // false.
        BrowserNavigator.postEventOnUi(new SyncEvent(getTaskType(),
                SyncEvent.SYNC_SUCCESS, getServerInfo()));
        if (!NoteUtils.isDataLoaded()) {
            NoteUtils.setDataLoaded(true);
        }           
        return false;
    }
     
    @Override
    public boolean rollback()
    {
        // Posts a failed event carrying the last server info; nothing is undone here.
        BrowserNavigator.postEventOnUi(new SyncEvent(getTaskType(),
                SyncEvent.SYNC_FAILED, getServerInfo()));
        return false;
    }
    
    @Override
    public int getTaskType()
    {
        return 8388632;
    }
    
    @Override
    public boolean pullFromServer()
    {
        boolean ret = true;
        Logger.logDebug(LOG_TAG, "pullServerData");
        NoteMerger merge = new NoteMerger(this, getDatabase(), getAccountName());
        ret = merge.pullServerData(false);
        return ret;
    }

    @Override
    public boolean prepareUpload()
    {
        boolean ret = true;
        boolean isAfterPullServerData = false;
        // The preference key joins the account name with a fixed suffix, so each account tracks
        // this separately.
        String key = getAccountName() + "note_has_deal_after_pulldata";
        isAfterPullServerData = PreferenceUtils.getPreferences(
                AppContext.getAppContext()).getBoolean(key, false);
        Logger.logInfo(LOG_TAG, "afterPullServerData:" + getAccountName() + " dealAfter:" + isAfterPullServerData);
        // Until that preference is true only processAfterPull runs; the import, folder and
        // download steps below run only once it is set.
        if (!isAfterPullServerData) {
            NoteMerger merge = new NoteMerger(this, getDatabase(),
                    getAccountName());
            ret = merge.processAfterPull();
        } else {
            boolean isTableEmpty = false;
            // When the local version equals 3, default notes are imported and the importer's
            // return value becomes isTableEmpty.
            if (getLocalVersion() == 3) {
                DefaultNoteImporter first = new DefaultNoteImporter(getSyncAccount());
                isTableEmpty = first.importDefaultNotes(getDatabase());
            }
            BookmarkSync bookmarkSync = new BookmarkSync(syncAccount, database);
            boolean isFirstSync = false;
            if (bookmarkSync.shouldSync()) {
                isFirstSync = true;
                bookmarkSync.syncIfVersionChanged();
            }
            // When the import alert says not to import, an ImportEvent is posted instead;
            // otherwise guest notes are imported and the table counts as empty, forcing a merge
            // below.
            if (!ImportAlertController.getInstance().shouldImport("infobox")) {
                MxBusProvider.getInstance().post(
                        new ImportEvent(AccountManager.getInstance()
                                .getUserId(), "infobox",
                                1));
            }else {
                GuestNoteImporter guestImport = new GuestNoteImporter();
                guestImport.importGuestNotes();
                isTableEmpty = true;
            }
            
            // Local notes are merged only after an import or a first bookmark sync.
            if (isTableEmpty || isFirstSync) {
                NoteMerger merge = new NoteMerger(this, getDatabase(),
                        getAccountName());
                merge.mergeLocalNotes();
            }

            NoteAccountHelper.update(syncAccount);
            // Two fixed system folders are ensured unless the task was cancelled.
            if (!isCancelled()){
                NoteDao.ensureSystemFolder(database, "00000001-0000-0000-0000-000000000000");
                NoteDao.ensureSystemFolder(database, "00000002-0000-0000-0000-000000000000");
            }
            
            OfflineDownloader offlineDownload = OfflineDownloader.getInstance();
            offlineDownload.startDownload(database, getAccountName());
        }
        return ret;
    }

	@Override
	protected String getTag() {
		return LOG_TAG;
	}

	@Override
	public boolean pushToServer() {
		Logger.logDebug(LOG_TAG, "pushNewDataToSerVer");
		// Bookmarks are pushed only when pushNewData returns true, which it does unless cancelled
		// right after collecting notes.
		NotePushData push = new NotePushData(this, getDatabase(), getAccountName());
		boolean ret = push.pushNewData();
        if (ret) {
            BookmarkSync bookmarkPush = new BookmarkSync(syncAccount, database);
            bookmarkPush.pushBookmarks();
        }           
		return ret;
	}

	@Override
	public boolean resyncFromServer() {
        Logger.logDebug(LOG_TAG, "dealServerAbnormal");
        boolean ret = true;
        // Version 0 and a reset sync state make the following pull fetch everything; local changes
        // are pushed afterwards unless cancelled, and the method returns true in every case.
        saveVersion(0);
        NoteDao.resetSyncState(getDatabase());
        NoteMerger merge = new NoteMerger(this, getDatabase(),
                getAccountName());
        merge.pullServerData(true);
        if (!isCancelled()) {
            if (hasLocalChanges()) {
                pushToServer();
            }
        }
        return ret;
	}

    @Override
    public String describe() {
        return null;
    }
    
    /**
     * Returns null for an anonymous online user, code -100 with no network, and code 0 otherwise,
     * whether or not a sync was scheduled.
     */
    public static SyncResult startSync(long delay, boolean forceSync) {
        boolean bsync = true;
        Logger.logDebug(LOG_TAG, "startSync: force:" + forceSync + " wifi:"
                + NetworkUtils.isWifiConnected());

        SyncResult result = null;
        if (AccountManager.getInstance().isOnlineAnonymous()){
            return result;
        }else{
            result = new SyncResult();
        }
        
        if (!NetworkUtils.isNetworkAvailable()) {
            result.setRetCode(-100);
            return result;
        } else {
            result.setRetCode(0);
        }

        // A forced sync skips the settings; example: auto sync on, sync mode 1 and a mobile
        // connection give code 0 but schedule nothing.
        if (!forceSync) {
            if (!SettingsHelper.getInstance().isMoleboxAutoSyncEnabled()) {
                bsync = false;
            } else {
                int syncWifi = SettingsHelper.getInstance().getMoleboxSyncMode();
                Logger.logInfo(
                        LOG_TAG,
                        "mobile:" + NetworkUtils.isMobileConnected() + " syncWifi:"
                                +syncWifi);
                if (syncWifi == 1) {
                    if (NetworkUtils.isMobileConnected()) {
                        // Not WI-FI
                        bsync = false;
                    }
                }
            }
        }
        
        if (bsync) {
            SyncManager.getInstance().scheduleSync(
                    "note_sync",
                    delay);
        }
        
        return result;
    }

    public boolean isEnabled2() {
        return enabled2;
    }

	@Override
	protected boolean shouldRefreshCache()
	{
		return true;
	}
	
}
