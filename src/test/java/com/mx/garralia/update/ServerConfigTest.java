package com.mx.garralia.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import com.mx.brisarex.utils.PreferenceUtils;
import com.mx.garralia.analytics.AppConfig;
import com.mx.stubserver.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Server config: at the browser's start UpdateManager fetches the config XML from the config
 * server and applies its entries: the quick dial resource is downloaded to the path QuickDialHelper
 * reads, configuration values land in the app's preferences, the advertised version is kept; a
 * config the server does not have ends the check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "tsync.serverconfig") // own sandbox: the start's check is not skipped
public class ServerConfigTest {

    @Test
    public void startFetchesAndAppliesServerConfig() throws Exception {
        final UpdateManager updates = UpdateManager.getInstance();
        final String lang = AppConfig.getSystemLanguage();
        waitFor(() -> updates.getResourceVersion("quickdial", lang) == 2);

        File resource = new File(updates.getResourcePath("quickdial"));
        assertArrayEquals(stubFile("quickdial.xml"), Files.readAllBytes(resource.toPath()));

        SharedPreferences prefs = PreferenceUtils.getPreferences(RuntimeEnvironment.getApplication());
        waitFor(() -> prefs.getString("new_version_url", null) != null);
        assertEquals(99999, prefs.getInt("new_version", 0));
        assertEquals("true", prefs.getString("server_config_loaded", null));
        assertEquals("true", prefs.getString("homepage_news_enabled", null));
        assertEquals("http://config.browser.example/apk/mxbrowser.apk", prefs.getString("new_version_url", null));

        boolean fetched = false;
        for (StubServer.Request request : StubServer.requests()) {
            fetched |= request.toString().equals("GET config.browser.example/mxbrowser/config.xml");
        }
        assertTrue(fetched);

        // A config the server does not have ends the check, so the settings spinner stops.
        waitFor(() -> !updates.getStatus());
        updates.checkServerConfig("http://config.browser.example/mxbrowser/none.xml", true, lang, true);
        assertTrue(updates.getStatus());
        waitFor(() -> !updates.getStatus());
    }

    static byte[] stubFile(String name) throws Exception {
        try (InputStream in = ServerConfigTest.class.getClassLoader()
                .getResourceAsStream("com/mx/stubserver/data/" + name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
