/*
 * The test sets os.arch to an ARM value for its run and restores it in restoreArch, since the
 * property is shared by the whole JVM. It sets up AccountActivity, then creates ProxyService by
 * hand and registers its binder so the blocker's bind call reaches that instance. The switch is
 * turned on through the settings screens with clickPreference, and the test waits for patterns.ini
 * in the files dir. Page loads are then faked through the web view client, with fetch standing in
 * for the page's requests.
 */
package org.galvovo.android;

import static com.mx.garralia.Screens.idle;
import static com.mx.garralia.Screens.waitFor;
import static com.mx.garralia.settings.SettingPageTest.clickPreference;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.mx.brisarex.utils.PreferenceUtils;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.account.view.AccountActivity;
import com.mx.garralia.settings.SettingPage;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Ad blocker on an ARM device: Settings > Ad-block > "Block ads" starts it, the requests of the
 * pages opened afterwards go through its proxy, and each site's count and the page's badge hold the
 * requests blocked on that site's page.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserAdBlockerTest {
    private static final String NEWS = "http://www.news.example/today";
    private static final String BLOG = "http://blog.example/post";

    /**
     * Read when the test instance is built, before the test changes it, so restoreArch puts back
     * the JVM's own value.
     */
    private final String arch = System.getProperty("os.arch");

    @After
    public void restoreArch() {
        System.setProperty("os.arch", arch);
    }

    @Test
    public void settingsSwitchBlocksPageRequestsCountedPerSite() throws Exception {
        // The ARM value the blocker sees for this test; restoreArch resets it afterwards.
        System.setProperty("os.arch", "armv7l");
        Robolectric.buildActivity(AccountActivity.class).setup();
        idle();
        // The system runs the proxy service that the blocker starts and binds.
        ProxyService service = Robolectric.setupService(ProxyService.class);
        // Maps the ProxyService component to the binder from onBind, so a bind to that component
        // gets this service instance's binder.
        shadowOf(service.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(service, ProxyService.class), service.onBind(null));

        SettingPage settings = Robolectric.buildActivity(SettingPage.class).setup().get();
        idle();
        String tag = settings.getString(R.string.pref_key_header_adblock);
        String key = settings.getString(R.string.pref_key_ad_block_switch);
        // Two clicks: open the ad-block header from the main header list, then the switch inside
        // it.
        clickPreference(settings, settings.getString(R.string.pref_key_header), tag);
        clickPreference(settings, tag, key);
        assertTrue(PreferenceUtils.getPreferences(settings).getBoolean(key, false));
        final File lists = new File(settings.getFilesDir(), "patterns.ini");
        // waitFor polls until the pattern file exists, so the requests below are sent only once it
        // is in place.
        waitFor(() -> lists.isFile());

        MxBrowserActivity browser = Robolectric.buildActivity(MxBrowserActivity.class,
                new Intent().putExtra("url", NEWS)).setup().get();
        idle();
        WebView page = browser.getWebView();
        WebViewClient client = shadowOf(page).getWebViewClient();
        TextView badge = browser.findViewById(R.id.web_adblock);
        client.onPageStarted(page, NEWS, null);
        assertEquals(403, fetch("http://ads.example/banner.js"));
        assertEquals(403, fetch("http://ads.example/slot.js"));
        client.onPageFinished(page, NEWS);
        // The badge shows the requests blocked on the finished page: 2.
        assertEquals("2", badge.getText().toString());

        client.onPageStarted(page, BLOG, null);
        assertEquals(403, fetch("http://ads.example/side.js"));
        client.onPageFinished(page, BLOG);
        // The badge counts per page: one request blocked on the blog page gives "1", not the
        // running total of 3.
        assertEquals("1", badge.getText().toString());
        assertEquals(Integer.valueOf(2), BrowserAdBlocker.getInstance().getDomainBlockedCount("www.news.example"));
        assertEquals(Integer.valueOf(1), BrowserAdBlocker.getInstance().getDomainBlockedCount("blog.example"));

        // Settings opened again keep the session's blocked requests as the month's count.
        Robolectric.buildActivity(SettingPage.class).setup();
        // The month's count is the sum over both sites, 2 + 1 = 3, read as a long preference.
        assertEquals(3L, PreferenceUtils.getLong(settings, BrowserAdBlocker.PREF_KEY_BLOCKED_REQUEST_COUNT));
    }

    /** A request of the page: the web view takes the JVM's proxy settings. */
    private static int fetch(String url) throws IOException {
        // No proxy is given here, so the connection goes wherever the JVM's proxy settings point;
        // getResponseCode returns a 403 status rather than throwing.
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }
}
