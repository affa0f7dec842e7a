/*
 * Base for the sync job of one data set. Subclasses supply the server and transfer steps. This
 * class holds the per-run state: an account snapshot, that account's database, the running and
 * cancelled flags, progress and the last server result. startSync binds a run to the online
 * account's database and stopSync releases it. Versions and the modified flag are stored per
 * account under versionKey and tableName, which subclasses set. A driver compares getServerVersion
 * with getLocalVersion to choose between pull, push and resync.
 */
package com.mx.garralia.syncutils;

import android.database.sqlite.SQLiteDatabase;

import com.mx.garralia.account.AccountInfo;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.brisarex.utils.Logger;

public abstract class AbstractSync {
    private final String tag = "AbstractSync";
    public abstract int getServerVersion();

    public String getSyncKey() {
        return "";
    }

    public abstract boolean rollback();

    public abstract boolean pushToServer();

    public abstract boolean prepareUpload();

    public abstract boolean pullFromServer();

    public abstract boolean resyncFromServer();

    public abstract boolean onSyncDone(boolean serverAhead);

    public abstract int getTaskType();

    public int version = 0;

    public final static int SYNC_NO_GET_VERSION = 1;

    /**
     * Both version methods key on getAccountName, so during a run the version is read and written
     * for the snapshot account, even if the online user has changed.
     */
    public boolean saveVersion(int new_ver) {
        return SyncUtils.setAccountInt(versionKey, new_ver, getAccountName());
    }

    public int getLocalVersion() {
        return SyncUtils.getAccountInt(versionKey, getAccountName());
    }

    public boolean hasLocalChanges() {
        return SyncPrefs.isModified(tableName, getAccountName());
    }

    private volatile boolean running = false;

    public synchronized boolean isRunning() {
        return running;
    }

    /**
     * Sets running first, then stores a clone of the online user so a later account switch does
     * not change which account this run writes. It then opens that user's database. For a
     * non-anonymous user the database path must contain the uid; otherwise the run is stopped and
     * IllegalStateException is thrown, which SyncManager.runSyncTask catches.
     */
    public void startSync() {
        running = true;
        try {
            syncAccount = (AccountInfo) AccountManager.getInstance().getOnlineUser().clone();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        database = BrowserDatabase.getInstance().getUserDatabase(syncAccount.uid);
        if (!AccountManager.getInstance().isOnlineAnonymous()) {
            if (!database.getPath().contains(syncAccount.uid)) {
                stopSync();
                throw new IllegalStateException("currentUser:" + getAccountName() + " db:" + database.getPath() + " not mapping");
            }
        }
        Logger.logInfo(tag, "startSync:" + database.getPath());
    }

    /**
     * Also resets cancelled, so a cancel request only affects the run in progress. With the
     * account set back to null, getAccountName falls back to the current user.
     */
    public void stopSync() {
        Logger.logDebug(tag, "stopSync");
        running = false;
        syncAccount = null;
        database = null;
        setCancelled(false);
    }

    @SuppressWarnings("static-method")
    public boolean isMergeRequired() {
        return false;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    protected String tableName = null;

    protected String versionKey = null;

    /**
     * Last server result, replaced by each server step; SyncManager reads its failure and
     * cancelled flags after the steps.
     */
    protected SyncResult serverInfo = null;

    public SyncResult getServerInfo() {
        return serverInfo;
    }

    public void setServerInfo(SyncResult serverInfo) {
        this.serverInfo = serverInfo;
    }

    private boolean cancelled = false;

    /**
     * SyncManager stores the server version read at the start of each round here.
     */
    private int progress = 0;

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    protected boolean shouldRefreshCache() {
        return false;
    }

    public abstract String describe();

    protected String getTag() {
        return tag;
    }

    protected void logMessage(String message) {
        Logger.logDebug(getTag(), message);
    }

    protected SQLiteDatabase database = null;

    public SQLiteDatabase getDatabase() {
        return database;
    }

    protected AccountInfo syncAccount = null;

    /**
     * Inside a run this is the snapshot's uid; outside a run it is the current user id.
     */
    public String getAccountName() {
        return syncAccount == null ? AccountManager.getInstance()
                .getUserId() : syncAccount.uid;
    }
    
    public AccountInfo getSyncAccount () {
        return syncAccount;
    }
    
    /**
     * Stores a clone rather than the caller's object, so later edits to accountInfo2 do not reach
     * this syncer.
     */
    public void setSyncAccount(AccountInfo accountInfo2) {
        try {
            syncAccount = (AccountInfo) accountInfo2.clone();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
    protected boolean enabled = true;

    /** Whether SyncClient seals this syncer's content with the account key. */
    public boolean isEncrypt() {
        return false;
    }

    public boolean isEnabled() {
        return enabled;
    }
    
}
