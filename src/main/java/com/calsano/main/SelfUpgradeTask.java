package com.calsano.main;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.calsano.dex.DexUtils;
import com.calsano.mge.utils.LocaleUtils;
import com.calsano.utils.Log;
import com.calsano.utils.MDUtils;
import com.mx.brisarex.dataurl.HttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Brings the launcher's own plug-in, plugin_main, up to the version the game server offers. The
 * plug-in is listed on the game server like a game (gamedetail.php, package id plugin_main, with
 * the string fields download_url, size, md5 and version). A newer version is downloaded into
 * {@link DexUtils}' folder, checked by size and MD5 and then recorded under
 * {@link MgeProperties#KEY_SDK_JVERSION}. The callback gets onSuccess when that version is in
 * place, else onFailure with the step that failed.
 */
public class SelfUpgradeTask extends AsyncTask<Void, Integer, Integer> {
    private static final String TAG = "__SelfUpgradeTask__";
    public static final String PLUGIN_NAME = "plugin_main";
    private static final String PLUGIN_DETAIL_URL_CN = "https://games-cn.example/game_list/gamedetail.php?package_id=";
    private static final String PLUGIN_DETAIL_URL_COM = "https://games-intl.example/game_list/gamedetail.php?package_id=";

    public static final int RESULT_OK = 0;
    /** The server gave no usable plug-in details. */
    public static final int ERROR_DETAIL = 1;
    /** The plug-in APK could not be downloaded. */
    public static final int ERROR_DOWNLOAD = 2;
    /** The downloaded APK has the wrong size or MD5. */
    public static final int ERROR_VERIFY = 3;

    private final UICallback mCallback;
    private final Context mContext;

    public SelfUpgradeTask(UICallback callback) {
        mCallback = callback;
        mContext = callback.getContext().getApplicationContext();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        publishProgress(1);
        DexUtils.getInstance().init(mContext);
        String currentVersion = MgeProperties.getString(mContext, MgeProperties.KEY_SDK_JVERSION, "");
        String url = (LocaleUtils.isChinese() ? PLUGIN_DETAIL_URL_CN : PLUGIN_DETAIL_URL_COM) + PLUGIN_NAME;
        String detail = HttpClient.getBody(HttpClient.post(url));
        if (TextUtils.isEmpty(detail)) {
            return ERROR_DETAIL;
        }
        publishProgress(5);
        String downloadUrl;
        String version;
        String md5;
        long size;
        try {
            JSONObject json = new JSONObject(detail);
            downloadUrl = json.getString("download_url");
            version = json.getString("version");
            md5 = json.getString("md5");
            size = Long.parseLong(json.getString("size"));
        } catch (JSONException | NumberFormatException e) {
            Log.w(TAG, "plug-in detail: " + detail);
            return ERROR_DETAIL;
        }
        if (TextUtils.isEmpty(downloadUrl) || TextUtils.isEmpty(version)) {
            return ERROR_DETAIL;
        }
        File apk = DexUtils.getInstance().getApkFile(PLUGIN_NAME, version);
        if (version.equals(currentVersion) && apk.exists()) {
            return RESULT_OK;
        }
        publishProgress(10);
        if (!HttpClient.downloadFile(downloadUrl, apk.getAbsolutePath())) {
            return ERROR_DOWNLOAD;
        }
        publishProgress(90);
        String apkMd5 = MDUtils.md5File(apk.getAbsolutePath());
        if (apk.length() != size || TextUtils.isEmpty(apkMd5) || !apkMd5.equals(md5)) {
            apk.delete();
            return ERROR_VERIFY;
        }
        publishProgress(95);
        MgeProperties.putString(mContext, MgeProperties.KEY_SDK_JVERSION, version).commit();
        return RESULT_OK;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        mCallback.onProgressUpdate(values[0]);
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (result == RESULT_OK) {
            mCallback.onSuccess();
        } else {
            Log.i(TAG, "upgrade failed: " + result);
            mCallback.onFailure(result);
        }
    }
}
