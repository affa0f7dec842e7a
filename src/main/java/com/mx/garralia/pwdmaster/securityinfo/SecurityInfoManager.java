/*
 * Synchronises unlock records between SecurityInfoStore and the records endpoint. sync runs
 * syncNow on the background executor and posts its boolean result on the bus, where the security
 * fragments pick it up. syncNow first uploads the records still flagged as not uploaded, then
 * downloads the account's list and stores each entry without overwriting local rows. A failure at
 * any step ends it with false and leaves the per-user sync-needed flag unchanged. toJson and
 * fromJson share one set of JSON keys.
 */
package com.mx.garralia.pwdmaster.securityinfo;

import android.text.TextUtils;

import com.mx.garralia.account.AccountManager;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.dataurl.HttpClient;
import com.mx.brisarex.dataurl.NetworkUtils;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.utils.PreferenceUtils;
import com.mx.brisarex.worker.BackgroundExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Uploads the unlock records of this device to the password manager server and fetches those of
 * the account's other devices, so the device records page lists all of them. A sync that could not
 * run (offline, server error) stays pending and is retried when the network comes back.
 */
public class SecurityInfoManager {
    private static final String TAG = "SecurityInfoManager";
    static final String RECORDS_URL = "http://mm.autofill.example/pwd/security/records";
    private static final String PREF_SYNC_NEEDED = "pwd_security_sync_needed";

    /** Posted on the bus after a sync; success tells whether the server answered. */
    public static class RecordsChangedEvent {
        public final boolean success;

        public RecordsChangedEvent(boolean success) {
            this.success = success;
        }
    }

    /**
     * The flag is kept per user by prefixing the user id: for user id 42 the key is
     * "42pwd_security_sync_needed".
     */
    private static String key() {
        return AccountManager.getInstance().getUserId() + PREF_SYNC_NEEDED;
    }

    public static boolean needsSync() {
        return PreferenceUtils.getPreferences(AppContext.getAppContext()).getBoolean(key(), false);
    }

    public static void setSyncNeeded(boolean needed) {
        PreferenceUtils.putBoolean(AppContext.getAppContext(), key(), needed);
    }

    /** Runs the sync on the background executor. */
    public static void sync() {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                boolean ok = syncNow();
                // Posted on the executor's thread after every run, success or not; subscribers
                // have to move to the UI thread themselves.
                MxBusProvider.getInstance().post(new RecordsChangedEvent(ok));
            }
        });
    }

    private static boolean syncNow() {
        // Without a network, or for an anonymous online account, it returns false at once, and the
        // sync-needed flag is not touched.
        if (!NetworkUtils.isNetworkAvailable() || AccountManager.getInstance().isOnlineAnonymous()) {
            return false;
        }
        String uid = AccountManager.getInstance().getUserId();
        List<SecurityInfo> pending = SecurityInfoStore.getInstance().getPendingRecords();
        try {
            if (!pending.isEmpty()) {
                JSONArray array = new JSONArray();
                for (SecurityInfo info : pending) {
                    array.put(toJson(info));
                }
                JSONObject body = new JSONObject();
                body.put("uid", uid);
                body.put("records", array);
                String answer = HttpClient.getBody(HttpClient.post(RECORDS_URL, "application/json", body.toString()));
                // A null body, a reply without a code (read as -1) or any non-zero code counts as
                // failure; the pending rows keep their flag and are sent again on the next sync.
                if (answer == null || new JSONObject(answer).optInt("code", -1) != 0) {
                    Logger.logInfo(TAG, "upload failed: " + answer);
                    return false;
                }
                // The flag is cleared only after the server accepted the rows, so a failed upload
                // leaves them pending.
                SecurityInfoStore.getInstance().markUploaded(pending);
            }
            // Reached only when there was nothing to upload or the upload succeeded; a failed
            // upload has already returned above.
            String list = HttpClient.getString(RECORDS_URL + "?uid=" + uid);
            if (TextUtils.isEmpty(list)) {
                Logger.logInfo(TAG, "download failed");
                return false;
            }
            JSONArray records = new JSONObject(list).optJSONArray("records");
            // A missing records array is treated as an empty list and still counts as success.
            for (int i = 0; records != null && i < records.length(); i++) {
                SecurityInfo info = fromJson(records.getJSONObject(i));
                // Downloaded rows are marked as uploaded so getPendingRecords never sends them
                // back.
                info.extraData = "";
                // With replace false, a local row that conflicts is kept, so local data wins over
                // the server copy.
                SecurityInfoStore.getInstance().save(info, false);
            }
            // Reached only after a successful download and, when rows were pending, a successful
            // upload.
            setSyncNeeded(false);
            return true;
        } catch (JSONException e) {
            Logger.logError(TAG, "bad records: " + e);
            return false;
        }
    }

    /**
     * These keys must match fromJson's; extraData and hasExtra are not sent.
     */
    static JSONObject toJson(SecurityInfo info) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", info.deviceId);
        json.put("time", info.timestamp);
        json.put("time_text", info.timeText);
        json.put("source", info.source);
        json.put("client", info.accountId);
        json.put("ip", info.extraInfo);
        json.put("device", info.deviceName);
        json.put("type", info.deviceType);
        return json;
    }

    static SecurityInfo fromJson(JSONObject json) {
        SecurityInfo info = new SecurityInfo();
        info.deviceId = json.optString("id");
        info.timestamp = json.optLong("time");
        info.timeText = json.optString("time_text");
        info.source = json.optString("source");
        info.accountId = json.optString("client");
        info.extraInfo = json.optString("ip");
        // hasExtra is derived, not sent: it is true exactly when an address came back.
        info.hasExtra = !TextUtils.isEmpty(info.extraInfo);
        info.deviceName = json.optString("device");
        // A missing type defaults to 1, the same default SecurityInfo uses.
        info.deviceType = json.optInt("type", 1);
        return info;
    }
}
