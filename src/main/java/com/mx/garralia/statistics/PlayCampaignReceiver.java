/*
 * Handles the install-referrer broadcast. On a first install, where the install time equals the
 * last update time, it reads utm_campaign from the referrer and stores a recognised channel id in
 * AppConfig and the default preferences. It then sends an encrypted install report in the
 * background. After that the same intent goes to the analytics CampaignTrackingReceiver, so
 * campaign tracking there runs whether or not a channel was applied. The channel step runs before
 * the report task is started, so the report's "pn" field carries the newly applied channel id.
 */
package com.mx.garralia.statistics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.analytics.tracking.android.CampaignTrackingReceiver;
import com.mx.garralia.analytics.AppConfig;
import com.mx.brisarex.dataurl.HttpClient;
import com.mx.brisarex.utils.BitmapUtils;
import com.mx.brisarex.utils.CryptoUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

/**
 * 解析Google Play的安装推荐信息，实现渠道号的统计
 */
public class PlayCampaignReceiver extends BroadcastReceiver {
    private static final String LOGTAG = "PlayCampaignReceiver";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.i(LOGTAG, "onReceive start=" + System.currentTimeMillis());
        // The Runnable is called directly with run(), so its body executes on the receiver's own
        // thread and finishes before the intent is forwarded below.
        new Runnable() {
            @Override
            public void run() {
                // PackageInfo has firstInstallTime and lastUpdateTime only from API level 9, so
                // older platforms skip both the channel work and the report.
                if (Build.VERSION.SDK_INT < 9) {
                    return;
                }
                try {
                    PackageManager pm = context.getPackageManager();
                    PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
                    Log.i(LOGTAG, "firstInstallTime=" + packageInfo.firstInstallTime + ";lastUpdateTime=" + packageInfo.lastUpdateTime);
                    // Null when the extra is absent: applyCampaignChannel then returns without
                    // changes, and JSONObject.put with a null value drops the "refer" key from the
                    // report.
                    String referrer = intent.getStringExtra("referrer");

                    // only handled on the first install, not on updates
                    if (packageInfo.firstInstallTime == packageInfo.lastUpdateTime) {
                        applyCampaignChannel(context, referrer);
                        reportInstallReferrer(referrer);
                    }
                } catch (NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }.run();

        // Forwarding the intent lets the analytics library record the campaign too; this happens
        // after the channel work, on the same thread.
        CampaignTrackingReceiver campaignTrackingReceiver = new CampaignTrackingReceiver();
        campaignTrackingReceiver.onReceive(context, intent);
        Log.i(LOGTAG, "onReceive end=" + System.currentTimeMillis());
    }

    /**
     * Decodes the referrer and splits it on "&". Any pair containing utm_campaign has its value
     * taken as a channel number; for example "utm_source=x%26utm_campaign%3D123" decodes to
     * "utm_source=x&utm_campaign=123" and yields "123". Only values accepted by
     * BitmapUtils.isStandardChannel are kept. If several pairs qualify, the last one wins, because
     * each overwrites both AppConfig.channelId and the stored preference.
     */
    private void applyCampaignChannel(Context context, String referrer) {
        if (!TextUtils.isEmpty(referrer)) {
            // Decoding before splitting means separators sent percent-encoded as %26 still divide
            // the pairs.
            referrer = Uri.decode(referrer);
            String channelNo;
            for (String pair : referrer.split("&")) {
                if (pair.contains("utm_campaign")) {
                    // contains matches the key anywhere in the pair, and replace removes only the
                    // literal "utm_campaign=" text, so "utm_campaign=42" gives "42".
                    channelNo = pair.replace("utm_campaign=", "");
                    if ("destop_icon".equals(channelNo)) {
                        // the desktop icon campaign maps to a fixed channel id
                        channelNo = "6200889000";
                    }

                    if (BitmapUtils.isStandardChannel(channelNo)) {
                        Log.i(LOGTAG, "isStandardChannel " + "channelId =" + channelNo);

                        AppConfig.channelId = channelNo;
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                        // commit writes synchronously, so the channel is stored before
                        // reportInstallReferrer builds its report.
                        sharedPreferences.edit().putString("channelId", channelNo).commit();
                    }
                }
            }
        }
    }

    /**
     * Builds a JSON report from AppConfig fields plus a nested "data" object that holds the
     * referrer. Its text is encrypted with CryptoUtils and sent as the data query parameter of a
     * GET. The AsyncTask keeps that network call off the receiver's thread. The response is only
     * logged, and any failure is printed and not retried.
     */
    private void reportInstallReferrer(final String referrer) {
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... paramArrayOfVoid) {
                JSONObject reportData = new JSONObject();
                try {
                    reportData.put("l", AppConfig.language);
                    reportData.put("sv", AppConfig.ANDROID_VERSION);
                    reportData.put("cv", AppConfig.appVersion);
                    reportData.put("pn", AppConfig.channelId);
                    reportData.put("d", AppConfig.getCloudDeviceId());
                    reportData.put("pt", "gp_install");
                    reportData.put("m", "main");

                    JSONObject data = new JSONObject();
                    data.put("imei", AppConfig.imei);
                    data.put("refer", referrer);
                    data.put("aid", AppConfig.androidId);
                    data.put("model", AppConfig.PHONE_MODEL);
                    data.put("mac", AppConfig.macAddress);
                    reportData.put("data", data);
                    Log.i(LOGTAG, "before = " + reportData);
                    String resultingEnd = CryptoUtils.encrypt(reportData.toString(), "YOUR_ENCRYPTION_KEY");
                    Log.i(LOGTAG, "after urlencode =" + resultingEnd);
                    String requestUrl = "http://collector.example/mx5/enc?keyid=default&data=" + resultingEnd;
                    Log.i(LOGTAG, "url=" + requestUrl + ";response = " + HttpClient.getString(requestUrl));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }
        }.execute();
    }
}
