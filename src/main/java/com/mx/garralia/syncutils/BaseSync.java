package com.mx.garralia.syncutils;

import android.database.SQLException;
import android.text.TextUtils;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.event.SyncEvent;
import com.mx.garralia.intent.BrowserNavigator;
import com.mx.brisarex.utils.FileUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A syncer whose data set is one record table of the account database (saved passwords, account
 * cards, private cards). The whole table travels as a JSON array; a pull merges the server rows
 * into the table (local-only rows and newer local rows stay while there are local changes), a push
 * uploads the table and clears the modified flag.
 */
public abstract class BaseSync extends AbstractSync {

    /** The record table of this syncer in the account database. */
    protected abstract String getDataTable();

    /** Primary key column of the table. */
    protected abstract String getKeyColumn();

    /** Column with the time of a row's last change. */
    protected abstract String getTimeColumn();

    @Override
    public int getServerVersion() {
        serverInfo = SyncClient.fetchServerVersion(this);
        logMessage("getServerVersion:" + serverInfo.getVersion());
        return serverInfo.getVersion();
    }

    /** Pulls the server rows into the table, then runs the after-pull step (prepareUpload). */
    @Override
    public boolean pullFromServer() {
        SyncResult result = SyncClient.downloadData(this);
        setServerInfo(result);
        if (!result.isSuccess()) {
            logMessage("download failed: " + result);
            return false;
        }
        try {
            String content = FileUtils.readFile(getSyncKey());
            JSONArray rows = TextUtils.isEmpty(content) ? new JSONArray() : new JSONArray(content);
            SyncUtils.importTable(database, getDataTable(), getKeyColumn(), getTimeColumn(), rows,
                    hasLocalChanges());
        } catch (JSONException | SQLException e) {
            logMessage("applying download failed: " + e);
            return false;
        }
        return saveVersion(result.getVersion()) && prepareUpload();
    }

    @Override
    public boolean prepareUpload() {
        return true;
    }

    /** Pushes the table; the server's new version becomes the local one. */
    @Override
    public boolean pushToServer() {
        String content;
        try {
            content = SyncUtils.exportTable(database, getDataTable()).toString();
        } catch (JSONException | SQLException e) {
            logMessage("reading " + getDataTable() + " failed: " + e);
            return false;
        }
        SyncResult result = SyncClient.uploadData(this, content);
        setServerInfo(result);
        logMessage("upload " + getDataTable() + ": " + result);
        if (result.isSuccess()) {
            saveVersion(result.getVersion());
            SyncPrefs.setModified(false, tableName);
        }
        return result.isSuccess();
    }

    /**
     * The local version is ahead of the server's, so the server lost data: the server rows are
     * merged in as if from scratch and the whole table is uploaded again.
     */
    @Override
    public boolean resyncFromServer() {
        saveVersion(0);
        SyncPrefs.setModified(true, tableName);
        boolean serverHasData = getServerInfo() != null && getServerInfo().getVersion() > 0;
        if (serverHasData ? !pullFromServer() : !prepareUpload()) {
            return false;
        }
        return !isCancelled() && pushToServer();
    }

    @Override
    public boolean onSyncDone(boolean serverAhead) {
        BrowserNavigator.postEventOnUi(new SyncEvent(getTaskType(), SyncEvent.SYNC_SUCCESS, getServerInfo()));
        return true;
    }

    @Override
    public boolean rollback() {
        BrowserNavigator.postEventOnUi(new SyncEvent(getTaskType(), SyncEvent.SYNC_FAILED, getServerInfo()));
        return true;
    }

    @Override
    public String describe() {
        String region = getSyncAccount() != null ? getSyncAccount().domainSuffix
                : AccountManager.getInstance().getOnlineUser().domainSuffix;
        return "https://fasa-sync." + (TextUtils.isEmpty(region) ? "cn" : region) + ".example/fasa";
    }

    /** Cache file of the last download, one per account and table. */
    @Override
    public String getSyncKey() {
        return AppConfig.getInstance().getCachePath() + File.separator + getAccountName() + "_"
                + getDataTable() + ".json";
    }

    @Override
    public boolean isEncrypt() {
        return true;
    }
}
