package com.mx.garralia.downloads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.mx.garralia.R;

/**
 * Whether a download may start now: only with a network connection; otherwise the user is told.
 */
public class DownloadNetworkPolicy {

    public static boolean isNetworkAllowed(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();
        if (!connected) {
            Toast.makeText(context, R.string.download_no_network, Toast.LENGTH_SHORT).show();
        }
        return connected;
    }
}
