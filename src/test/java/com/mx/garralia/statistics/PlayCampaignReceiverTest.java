/*
 * Feeds install-referrer broadcasts straight into PlayCampaignReceiver.onReceive and checks where
 * the campaign goes: default shared preferences under "channelId", the static AppConfig.channelId,
 * and a request to the stub collector. The second broadcast relies on the first having stored an
 * id.
 */
package com.mx.garralia.statistics;

import static com.mx.garralia.Screens.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.mx.garralia.analytics.AppConfig;
import com.mx.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Install referrer: on the first install the campaign's channel id is kept and the install is
 * reported to the collector; a campaign that is no channel id leaves the channel alone.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayCampaignReceiverTest {

    @Test
    public void campaignChannelIsStoredAndReported() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The campaign is nested in the referrer value with its separators percent-encoded; the
        // numeric id is expected to be pulled out of it.
        new PlayCampaignReceiver().onReceive(context, referrer("utm_source=play%26utm_campaign%3D6200123000"));

        assertEquals("6200123000", PreferenceManager.getDefaultSharedPreferences(context).getString("channelId", null));
        assertEquals("6200123000", AppConfig.channelId);
        // The report is not there when onReceive returns, so the stub server's request log is
        // polled until a request to the collector's path appears.
        waitFor(() -> {
            for (StubServer.Request request : StubServer.requests()) {
                if (request.host.equals("collector.example") && request.path.equals("/mx5/enc")) {
                    return true;
                }
            }
            return false;
        });

        // A campaign made of letters is not taken as a channel id, so the id stored by the first
        // broadcast remains.
        new PlayCampaignReceiver().onReceive(context, referrer("utm_campaign=spring_sale"));
        assertEquals("6200123000", PreferenceManager.getDefaultSharedPreferences(context).getString("channelId", null));
    }

    private static Intent referrer(String value) {
        // Builds the broadcast with the referrer string in its "referrer" extra, the only input
        // the receiver gets here.
        return new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", value);
    }
}
