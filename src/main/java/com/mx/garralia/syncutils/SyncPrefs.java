package com.mx.garralia.syncutils;

import android.content.SharedPreferences;

import com.mx.garralia.account.AccountInfo;
import com.mx.garralia.account.AccountManager;
import com.mx.brisarex.dataurl.HttpClient;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-account sync state kept in shared preferences: the "modified since last sync" flag of each
 * data set (keyed by the syncer's pref key) and the status of one-off migration steps per slot
 * (-1 unknown, 0 started, 1 done), which can also be read from and committed to the sync server so
 * that a step done on one device is not repeated on another.
 */
public class SyncPrefs {
    private static final String LOG_TAG = "SyncPrefs";
    private static final String PREFS_NAME = "mx_sync_prefs";
    private static final String STATUS_PREFIX = "sync_state_";
    /** Layout version of the migration status that the remote state is stored under. */
    public static final String STATE_VERSION = "5.0";

    private static SharedPreferences prefs() {
        return AppContext.getAppContext().getSharedPreferences(PREFS_NAME, 0);
    }

    private static String currentUser() {
        return AccountManager.getInstance().getUserId();
    }

    /** Marks the data set behind key as changed (or synced) for the signed-in account. */
    public static boolean setModified(boolean modified, String key) {
        return prefs().edit().putBoolean(currentUser() + "_" + key, modified).commit();
    }

    /** Whether the data set behind key changed for the account since it was last synced. */
    public static boolean isModified(String key, String uid) {
        return prefs().getBoolean(uid + "_" + key, false);
    }

    /** Status of the migration step in slot for the signed-in account; -1 when never set. */
    public static int getStatus(int slot, String version) {
        return prefs().getInt(STATUS_PREFIX + currentUser() + "_" + slot + "_" + version, -1);
    }

    public static void setStatus(int slot, String version, int status) {
        prefs().edit().putInt(STATUS_PREFIX + currentUser() + "_" + slot + "_" + version, status).commit();
    }

    /** Reads the state of slot from the sync server into state and the local status. */
    public static StateRequest checkRemoteState(SyncState state, AccountInfo account) {
        return new StateRequest(state, account, false);
    }

    /** Stores state on the sync server. */
    public static StateRequest commitRemoteState(SyncState state, AccountInfo account) {
        return new StateRequest(state, account, true);
    }

    /** Status of one migration slot as it is exchanged with the server. */
    public static class SyncState {
        public final int slot;
        public int status;
        public long timestamp;

        private SyncState(int slot) {
            this.slot = slot;
        }

        /** The slot's state as stored locally. */
        public static SyncState obtain(int slot) {
            SyncState state = new SyncState(slot);
            state.status = getStatus(slot, STATE_VERSION);
            state.timestamp = prefs().getLong(STATUS_PREFIX + currentUser() + "_" + slot + "_time", 0L);
            return state;
        }
    }

    /**
     * One blocking request on the state endpoint of the sync server. {@link #run()} answers
     * whether the server knew the slot (check) or stored it (commit).
     */
    public static class StateRequest {
        private final SyncState state;
        private final AccountInfo account;
        private final boolean commit;

        StateRequest(SyncState state, AccountInfo account, boolean commit) {
            this.state = state;
            this.account = account;
            this.commit = commit;
        }

        public boolean run() {
            try {
                JSONObject param = new JSONObject();
                param.put("slot", state.slot);
                if (commit) {
                    param.put("status", state.status);
                    param.put("timestamp", state.timestamp);
                }
                JSONObject body = new JSONObject();
                body.put("base", SyncUtils.buildRequestParams(account));
                body.put("param", param);
                String url = SyncClient.stateUrl(account) + (commit ? "/set" : "/get");
                String text = HttpClient.getBody(HttpClient.post(url, "application/json", body.toString()));
                if (text == null) {
                    return false;
                }
                JSONObject json = new JSONObject(text);
                if (json.optInt("code", SyncResult.CODE_NO_RESPONSE) != 0) {
                    return false;
                }
                if (commit) {
                    prefs().edit().putLong(STATUS_PREFIX + account.uid + "_" + state.slot + "_time",
                            state.timestamp).commit();
                    return true;
                }
                JSONObject data = json.optJSONObject("data");
                if (data == null || !data.has("status")) {
                    return false;
                }
                state.status = data.getInt("status");
                state.timestamp = data.optLong("timestamp", 0L);
                setStatus(state.slot, STATE_VERSION, state.status);
                return true;
            } catch (JSONException e) {
                Logger.logError(LOG_TAG, "state request failed: " + e);
                return false;
            }
        }
    }
}
