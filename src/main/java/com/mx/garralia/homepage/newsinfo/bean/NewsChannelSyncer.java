/*
 * Connects the user's news channel list to the shared sync framework: AbstractSync drives the
 * calls, while this class supplies the keys, the endpoint, the per-user cache file and the pull
 * and push steps. A pull downloads through SyncClient, passes the cached file's text to
 * NewsDataHelper, and saves the server version only when that succeeds. A push uploads the
 * helper's local channel JSON and, on success, saves the returned version and clears the modified
 * flag. Completion and rollback post a SyncEvent on the foreground activity's UI thread.
 */
package com.mx.garralia.homepage.newsinfo.bean;

import android.app.Activity;
import android.text.TextUtils;

import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.core.ForegroundActivityTracker;
import com.mx.garralia.event.SyncEvent;
import com.mx.garralia.syncutils.AbstractSync;
import com.mx.garralia.syncutils.SyncClient;
import com.mx.garralia.syncutils.SyncPrefs;
import com.mx.garralia.syncutils.SyncResult;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.FileUtils;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsChannelSyncer extends AbstractSync {
    private static String LOG_CAT = "NewsChannelSyncer";
    /**
     * tableName is the preference key of the modified flag that pushToServer clears and
     * hasLocalChanges reads.
     */
    public NewsChannelSyncer() {
        tableName = "pref_news_channel_data_modified";
        versionKey = "pref_news_channel_version";
    }

    @Override
    public int getTaskType() {
        return 8388636;
    }

    @Override
    public int getServerVersion() {
        // The result is kept in serverInfo. On failure the log shows the error, but the result's
        // version is still returned.
        SyncResult syncResult = SyncClient.fetchServerVersion(this);
        serverInfo = syncResult;
        logMessage("getServerVersion:" + (syncResult.isSuccess() ? syncResult.getVersion() : syncResult.getError()));
        return syncResult.getVersion();
    }

    @Override
    public boolean onSyncDone(boolean isSync) {
        // The event is posted on the UI thread of the foreground activity; with no foreground
        // activity, no SyncEvent is sent.
        Activity ac = ForegroundActivityTracker.getInstance().getActivity();
        if (ac != null) {
            ac.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MxBusProvider.getInstance().post(new SyncEvent(getTaskType(), SyncEvent.SYNC_SUCCESS));
                }
            });
        }
        return false;
    }

    @Override
    public boolean rollback() {
        final Activity ac = ForegroundActivityTracker.getInstance().getActivity();
        if (ac != null) {
            ac.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MxBusProvider.getInstance().post(new SyncEvent(getTaskType(), SyncEvent.SYNC_FAILED));
                }
            });
        }
        return false;
    }

    @Override
    public boolean pullFromServer() {
        logMessage("begin pullServerData");
        SyncResult syncResult = SyncClient.downloadData(this);
        setServerInfo(syncResult);
        boolean success = false;
        if (syncResult.isSuccess()) {
            // The downloaded content is read from the per-user JSON file named by getSyncKey.
            String fileName = getSyncKey();
            String data = FileUtils.readFile(fileName);
            success = NewsDataHelper.getInstance().dealWithRemoteChannelData(data);
            // The version is saved only after the helper accepts the data, so a rejected payload
            // leaves the old version in place.
            if (success) {
                saveVersion(syncResult.getVersion());
            }
        }
        logMessage("end pullServerData:" + success + " version=" + syncResult.getVersion());
        return success;
    }

    @Override
    public boolean prepareUpload() {
        //to do nothing
        return false;
    }

    @Override
    public boolean pushToServer() {
        logMessage("begin pushNewDataToServer");
        String data = NewsDataHelper.getInstance().getUploadChannelDataFromLocal();
        // log the upload data with channel names in place of ids
        logMessage(convertToName(data));
        SyncResult result = SyncClient.uploadData(this, data);
        setServerInfo(result);
        // On failure the version and the modified flag stay unchanged, so the local changes remain
        // pending for the next push.
        if (result.isSuccess()) {
            int server_version = result.getVersion();
            saveVersion(server_version);
            SyncPrefs.setModified(false, tableName);
        }
        logMessage("end pushNewDataToServer:" + (result.isSuccess() ? (result.getVersion() + " result:" + result.getResult()) : result.getError()));
        return result.isSuccess();
    }

    @Override
    public boolean resyncFromServer() {
        return true;
    }

    /**
     * Returns a copy of the upload JSON in which each "data" entry's numeric id is replaced by the
     * matching local channel's name, and ids with no local match stay numbers. For example,
     * {"data":[{"id":1}]} with local channel 1 named "推荐" becomes {"data":[{"id":"推荐"}]}. Returns
     * null for empty input, an empty "data" array, or any JSON error, including a missing "data"
     * key.
     */
    private String convertToName(String data) {
        if (!TextUtils.isEmpty(data)) {
            try {
                // 获得json原始准备发给云端的数据
                JSONObject all = new JSONObject(data);
                // 获得type对应的json 部分
                JSONArray channelTypeData = all.getJSONArray("data");
                // 获得本地所有频道item
                List<ChannelItem> list = NewsDataHelper.getInstance().getUserChannelList();
                if (channelTypeData != null && channelTypeData.length() > 0) {

                    for (int i = 0; i < channelTypeData.length(); i++) {
                        JSONObject item = channelTypeData.getJSONObject(i);
                        int id = item.getInt("id");
                        String name = null;
                        for (ChannelItem channel : list) {
                            if (channel.id == id) {
                                name = channel.name;
                                break;
                            }
                        }
                        if (name != null) {
                            item.put("id", name);
                        }
                    }
                    return all.toString();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    public void doPostExecute(int sync_success) {
        //to do nothing
    }

    @Override
    public String describe() {
        // Puts the online user's domain suffix into the endpoint host, falling back to "cn" when
        // the suffix is empty.
        String domain = AccountManager.getInstance().getOnlineUser().domainSuffix;
        if (!TextUtils.isEmpty(domain)) {
            return "https://mobile-conf." + domain + ".example/mobile-conf";
        }
        return "https://mobile-conf." + "cn" + ".example/mobile-conf";
    }

    @Override
    public boolean isEncrypt() {
        return false;
    }

    @Override
    public String getSyncKey() {
        // Per-user file in the app cache directory, named with the user id followed by
        // "_newschannel.json"; pullFromServer reads downloaded data from here.
        return AppConfig.getInstance().getCachePath() + File.separator + AccountManager.getInstance().getUserId() + "_newschannel.json";
    }

    @Override
    public boolean hasLocalChanges() {
        return SyncPrefs.isModified(tableName, getAccountName());
    }

    @Override
    protected String getTag() {
        return LOG_CAT;
    }
}
