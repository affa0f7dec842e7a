package com.calsano.utils;

import com.calsano.mge.utils.LocaleUtils;
import com.mx.brisarex.dataurl.HttpClient;
import com.mx.brisarex.worker.BackgroundExecutor;
import com.squareup.okhttp.Response;

import org.json.JSONObject;

/**
 * Sends the launcher's user-experience reports ({@link UEIPInfo}) to the game server of the
 * user's region, as a JSON POST made in the background. A report that cannot be sent is dropped.
 */
public final class UEIP {
    private static final String TAG = "UEIP";
    private static final String UEIP_URL_CN = "http://games-cn.example/game_list/ueip.php";
    private static final String UEIP_URL_COM = "http://games-intl.example/game_list/ueip.php";

    private UEIP() {
    }

    public static void postUEIP(final JSONObject report) {
        final String url = LocaleUtils.isChinese() ? UEIP_URL_CN : UEIP_URL_COM;
        final String body = report.toString();
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Response response = HttpClient.post(url, "application/json", body);
                if (response == null) {
                    return;
                }
                if (!response.isSuccessful()) {
                    Log.w(TAG, "report answered " + response.code());
                }
                HttpClient.getBody(response);
            }
        });
    }
}
