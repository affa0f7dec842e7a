/*
 * Runs the quick-dial part of account sync on top of AbstractSync. getServerVersion caches the
 * server info, pullFromServer downloads the remote list and imports it into the local table
 * through QuickDialSyncData, and pushToServer serializes the whole local table and uploads it.
 * After a successful import, unmatched local rows are removed, and prepareUpload merges config
 * defaults and anonymous data and posts an ImportEvent on the bus. A version is saved only after a
 * successful import or upload, and startSync is the static entry point that queues a run through
 * SyncManager when the network allows.
 */
package com.mx.garralia.quickdial.sync;

import android.text.TextUtils;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.event.ImportEvent;
import com.mx.garralia.event.SyncEvent;
import com.mx.garralia.intent.BrowserNavigator;
import com.mx.garralia.quickdial.QuickDialDbUtils;
import com.mx.garralia.quickdial.QuickDialHelper;
import com.mx.garralia.quickdial.QuickDialIconHelper;
import com.mx.garralia.syncutils.AbstractSync;
import com.mx.garralia.syncutils.ImportAlertController;
import com.mx.garralia.syncutils.SyncClient;
import com.mx.garralia.syncutils.SyncManager;
import com.mx.garralia.syncutils.SyncResult;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.dataurl.NetworkUtils;
import com.mx.brisarex.utils.FileUtils;
import com.mx.brisarex.utils.Logger;

import java.io.File;

public class QuickDialSync extends AbstractSync {
    private static final String LOG_TAG = "QuickDialSync";

    /**
     * Sets the inherited keys under which AbstractSync tracks the modified flag and the last
     * synced version for this data set.
     */
    public QuickDialSync() {
        tableName = "pref_quickdial_data_modified";
        versionKey = "pref_quickdial_version";
    }

    @Override
    public int getTaskType() {
        return 8388635;
    }

    @Override
    protected String getTag() {
        return LOG_TAG;
    }

    @Override
    public int getServerVersion() {
        // Keeps the fetched info in the inherited serverInfo field so later steps can reuse it,
        // and returns only its version.
        serverInfo = SyncClient.fetchServerVersion(this);
        logMessage("getServerVersion:" + serverInfo.getVersion());
        return serverInfo.getVersion();
    }

    /**
     * Merges config defaults first, then imports anonymous data only when the import controller
     * asks for it. An ImportEvent with status 1 is posted on success or when no import is needed,
     * and status 0 when moveAnonymousData throws; the finally block makes sure exactly one event
     * is posted. Returns false on every path.
     */
    @Override
    public boolean prepareUpload() {
        logMessage("quick_dial sync data success,start merge config data");
        QuickDialHelper.getInstance().setupQuickDialData();
        if (ImportAlertController.getInstance().shouldImport("quickdial")) {
            ImportEvent event = new ImportEvent(AccountManager.getInstance().getUserId(), "quickdial",
                    1);
            try {
                logMessage("quick_dial sync data success,start import anonymous data");
                QuickDialHelper.getInstance().moveAnonymousData();
            } catch (Exception e) {
                e.printStackTrace();
                event = new ImportEvent(AccountManager.getInstance().getUserId(), "quickdial",
                        0);
            } finally {
                MxBusProvider.getInstance().post(event);
            }
        } else {
            MxBusProvider.getInstance().post(
                    new ImportEvent(AccountManager.getInstance().getUserId(), "quickdial",
                            1));
        }

        return false;
    }

    /**
     * The downloaded payload is read back from the per-user file named by getSyncKey.
     * applyDeletions must run on the same QuickDialSyncData instance that handled the pull,
     * because handlePullData fills the id map it walks. Returns the import result, so a failed
     * download also yields false.
     */
    @Override
    public boolean pullFromServer() {
        logMessage("begin pullServerData,quick_dial pull data");
        SyncResult response = SyncClient.downloadData(this);
        boolean result = false;
        if (response.isSuccess()) {
            QuickDialSyncData syncData = new QuickDialSyncData();
            result = syncData.handlePullData(FileUtils.readFile(getSyncKey()));
            if (result) {
                syncData.applyDeletions();
                prepareUpload();
                saveVersion(response.getVersion());
            } else {
                logMessage("quick_dial sync success,deal data fail.can not load quick dial data");
                // When the import fails, defaults are seeded only if the table is empty, and a
                // failed ImportEvent (status 0) is posted; no version is saved on this path.
                if (QuickDialHelper.getInstance().isLocalQuickDialEmpty()) {
                    QuickDialHelper.getInstance().setupQuickDialData();
                }
                MxBusProvider.getInstance().post(
                        new ImportEvent(AccountManager.getInstance().getUserId(), "quickdial",
                                0));
            }
            // Icons are loaded and the success event is posted for any successful download,
            // whether or not the import worked.
            QuickDialIconHelper.loadAllIcons();
            BrowserNavigator.postEventOnUi(new SyncEvent(getTaskType(), SyncEvent.SYNC_SUCCESS));
        } else {
            logMessage("quick_dial sync fail,can not load quick dial data from sync server,load data from custom server");
            // On a failed download only the empty-table seeding happens; no deletions run and no
            // version is saved.
            if (QuickDialHelper.getInstance().isLocalQuickDialEmpty()) {
                QuickDialHelper.getInstance().setupQuickDialData();
            }
        }
        // Stores the response in the inherited state on both branches, after the import has used
        // it.
        setServerInfo(response);
        logMessage("end pullServerData:" + result + " version" + response.getVersion() + ",quick_dial pull data end,sync success=" + response.isSuccess());
        return result;
    }

    @Override
    public boolean pushToServer() {

        logMessage("begin pushNewDataToServer");
        QuickDialSyncData syncData = new QuickDialSyncData();
        String jsonStr = syncData.buildPushData();
        SyncResult response = SyncClient.uploadData(this, jsonStr);
        setServerInfo(response);
        if (response.isSuccess()) {
            syncData.clearUserModifiedFlag();
            // 保存版本号
            saveVersion(response.getVersion());
        }
        logMessage("end pushNewDataToServer:" + response.getVersion() + " result:"
                + response.getResult());
        return response.isSuccess();
    }

    @Override
    public boolean rollback() {
        return false;
    }

    @Override
    public boolean onSyncDone(boolean isManual) {
        return false;
    }

    /**
     * Returns retCode -100 without scheduling when no network is available, otherwise 0.
     * Scheduling under the "quickdial_sync" key happens only when force is true or Wi-Fi is
     * connected. For example, force=false on mobile data returns 0 but queues nothing. The edit
     * statistic is still reported whenever a network exists.
     */
    public static SyncResult startSync(long delayTime, boolean force) {
        Logger.logDebug(LOG_TAG,
                "startSync: force:" + force + " wifi:" + NetworkUtils.isWifiConnected());
        SyncResult result = new SyncResult();
        if (!NetworkUtils.isNetworkAvailable()) {
            result.setRetCode(-100);
            return result;
        } else {
            result.setRetCode(0);
        }
        if (force || NetworkUtils.isWifiConnected()) {
            SyncManager.getInstance().scheduleSync(
                    "quickdial_sync", delayTime);
        }
        StatsReporter.report("quick_dial_user_edit");
        return result;
    }

    @Override
    public boolean resyncFromServer() {
        return true;
    }

    /**
     * Builds the sync endpoint from the online user's domain suffix, using "cn" when the suffix is
     * null or empty.
     */
    @Override
    public String describe() {
        String region = AccountManager.getInstance().getOnlineUser().domainSuffix;
        if (!TextUtils.isEmpty(region))
            return "https://fasa-sync." + region
                    + ".example/fasa";
        else
            return "https://fasa-sync." + "cn"
                    + ".example/fasa";

    }

    @Override
    public boolean isMergeRequired() {
        return false;
    }

    /**
     * Builds a per-user file path: the cache path, a separator, the user id, then
     * "_quickdial.json". Each account therefore reads its own pulled payload.
     */
    @Override
    public String getSyncKey() {
        return AppConfig.getInstance().getCachePath()
                + File.separator
                + AccountManager.getInstance().getUserId()
                + "_quickdial.json";
    }

    @Override
    public boolean hasLocalChanges() {
        return QuickDialDbUtils.hasModifiedData();
    }

}
