/*
 * Stand-in for Google Analytics v3's CampaignTrackingReceiver (not served by any registry). Like
 * the library's receiver it keeps the install referrer of an INSTALL_REFERRER broadcast in the
 * app's private file "gaInstallData", from where a tracker would send it with its next hit.
 */
package com.google.analytics.tracking.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Stores the campaign referrer of the install. */
public class CampaignTrackingReceiver extends BroadcastReceiver {

    static final String INSTALL_ACTION = "com.android.vending.INSTALL_REFERRER";
    static final String CAMPAIGN_KEY = "referrer";
    static final String INSTALL_FILE = "gaInstallData";

    @Override
    public void onReceive(Context context, Intent intent) {
        String campaign = intent.getStringExtra(CAMPAIGN_KEY);
        if (!INSTALL_ACTION.equals(intent.getAction()) || campaign == null) {
            return;
        }
        try (FileOutputStream out = context.openFileOutput(INSTALL_FILE, Context.MODE_PRIVATE)) {
            out.write(campaign.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("CampaignTrackingReceiver", "storing the campaign failed: " + e);
        }
    }
}
