package com.mx.garralia.syncutils;

import android.text.TextUtils;

import com.mx.garralia.account.AccountInfo;
import com.mx.garralia.account.AccountManager;
import com.mx.brisarex.dataurl.HttpClient;
import com.mx.brisarex.utils.FileUtils;
import com.mx.brisarex.utils.Logger;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests of a syncer to its sync server (base URL = {@link AbstractSync#describe()}). Each is a
 * JSON POST {"base": request header, "param": {...}} to BASE/version, BASE/download or BASE/upload;
 * the data set is named by the syncer's version key. The answer is {"code": 0, "msg": ..., "data":
 * {"version": n, "content": ...}}. Downloaded content is saved to the syncer's cache file
 * ({@link AbstractSync#getSyncKey()}); content of syncers that encrypt is sealed with the account key.
 */
public class SyncClient {
    private static final String LOG_TAG = "SyncClient";
    private static final String JSON = "application/json";

    /** The data version the server holds for the syncer's data set. */
    public static SyncResult fetchServerVersion(AbstractSync syncer) {
        JSONObject param = new JSONObject();
        try {
            param.put("local_version", syncer.getLocalVersion());
        } catch (JSONException e) {
            return failed(e);
        }
        return request(syncer, "/version", param);
    }

    /** Downloads the data set and saves its content to the syncer's cache file. */
    public static SyncResult downloadData(AbstractSync syncer) {
        SyncResult result = new SyncResult();
        JSONObject data = call(syncer, "/download", new JSONObject(), result);
        if (data == null || !result.isSuccess()) {
            return result;
        }
        String content = data.optString("content", "");
        if (syncer.isEncrypt() && content.length() > 0) {
            content = SyncCrypto.decrypt(content);
            if (content.length() == 0) {
                result.setRetCode(SyncResult.CODE_NO_RESPONSE);
                result.setError("cannot decrypt the download");
                return result;
            }
        }
        String path = syncer.getSyncKey();
        if (TextUtils.isEmpty(path) || !FileUtils.writeBytes(content.getBytes(Charset.forName("UTF-8")), path)) {
            result.setRetCode(SyncResult.CODE_NO_RESPONSE);
            result.setError("cannot save download to " + path);
        }
        return result;
    }

    /**
     * Uploads content as the new data set, based on the syncer's local version; the server refuses
     * it with code 4 when it holds a newer version, otherwise it answers the version it stored.
     */
    public static SyncResult uploadData(AbstractSync syncer, String content) {
        JSONObject param = new JSONObject();
        try {
            String body = content == null ? "" : content;
            param.put("version", syncer.getLocalVersion());
            param.put("content", syncer.isEncrypt() ? SyncCrypto.encrypt(body) : body);
        } catch (JSONException e) {
            return failed(e);
        }
        return request(syncer, "/upload", param);
    }

    /** Base URL of the sync state endpoint for the account. */
    static String stateUrl(AccountInfo account) {
        String region = account == null ? null : account.domainSuffix;
        return "https://fasa-sync." + (TextUtils.isEmpty(region) ? "cn" : region) + ".example/fasa/state";
    }

    private static SyncResult request(AbstractSync syncer, String path, JSONObject param) {
        SyncResult result = new SyncResult();
        call(syncer, path, param, result);
        return result;
    }

    /** Makes the request and fills result; returns the answer's "data" object, or null. */
    private static JSONObject call(AbstractSync syncer, String path, JSONObject param, SyncResult result) {
        String base = syncer.describe();
        AccountInfo account = syncer.getSyncAccount() != null ? syncer.getSyncAccount()
                : AccountManager.getInstance().getOnlineUser();
        if (TextUtils.isEmpty(base) || account == null) {
            result.setError("no sync server or account");
            return null;
        }
        try {
            param.put("type", syncer.versionKey);
            JSONObject body = new JSONObject();
            body.put("base", SyncUtils.buildRequestParams(account));
            body.put("param", param);
            Logger.logDebug(LOG_TAG, "POST " + base + path + " type=" + syncer.versionKey);
            String text = HttpClient.getBody(HttpClient.post(base + path, JSON, body.toString()));
            if (text == null) {
                result.setRetCode(SyncResult.CODE_NO_RESPONSE);
                result.setError("no answer from " + base + path);
                return null;
            }
            JSONObject json = new JSONObject(text);
            SyncUtils.applyRetCode(json, result);
            JSONObject data = json.optJSONObject("data");
            if (data != null && data.has("version")) {
                result.setVersion(data.getInt("version"));
            }
            return data;
        } catch (JSONException e) {
            result.setRetCode(SyncResult.CODE_NO_RESPONSE);
            result.setError("bad answer: " + e.getMessage());
            return null;
        }
    }

    private static SyncResult failed(JSONException e) {
        SyncResult result = new SyncResult();
        result.setError(e.getMessage());
        return result;
    }
}
