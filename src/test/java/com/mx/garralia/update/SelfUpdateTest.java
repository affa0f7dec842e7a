/*
 * Waits for the start-up config check in this test's own sandbox, then opens Settings, goes
 * through About to the update check, accepts the offered download and inspects the install intent
 * the settings activity starts. ServerConfigTest supplies the polling helper and the stub file
 * that the downloaded APK must match byte for byte.
 */
package com.mx.garralia.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.mx.brisarex.utils.PreferenceUtils;
import com.mx.garralia.R;
import com.mx.garralia.Screens;
import com.mx.garralia.settings.SettingPage;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Self-update: Settings > About > "Check for updates" finds the newer version the config server
 * lists, offers it, downloads the APK and hands it to the installer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "tsync.selfupdate") // own sandbox: the start's check is not skipped
public class SelfUpdateTest {

    /**
     * The offer depends on the start-up check, so result code 2 and a stored new_version above 0
     * must both be seen before the About page is opened.
     */
    @Test
    public void aboutCheckDownloadsNewerVersion() throws Exception {
        // The config check at the browser's start has ended.
        ServerConfigTest.waitFor(() -> UpdateManager.getInstance().getResultCode() == 2
                && PreferenceUtils.getPreferences(RuntimeEnvironment.getApplication()).getInt("new_version", 0) > 0);

        SettingPage settings = Robolectric.buildActivity(SettingPage.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        click(settings, R.string.pref_key_header, R.string.pref_key_header_about);
        // Each click shows another preference fragment, so the looper is drained before the next
        // page's fragment is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        click(settings, R.string.pref_key_header_about, R.string.pref_key_check_update);

        // The offer is taken to be the latest dialog Robolectric saw.
        Dialog offer = ShadowDialog.getLatestDialog();
        assertNotNull("no update offered", offer);
        Screens.find(offer.getWindow().getDecorView(), settings.getString(R.string.update_dialog_download)).performClick();

        // The download finishes some time after the click, so the shadow's started-activity queue
        // is polled until an intent appears; peek leaves it there for getNextStartedActivity.
        ServerConfigTest.waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent install = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        // The install intent's data path points at the saved APK.
        assertArrayEquals(ServerConfigTest.stubFile("mxbrowser.apk"), Files.readAllBytes(apk.toPath()));
    }

    /** Clicks the preference keyed itemKey on the settings page tagged pageKey. */
    private static void click(SettingPage settings, int pageKey, int itemKey) {
        // The page fragment is found by the string behind pageKey, and Preference.performClick is
        // called directly, so no list rows have to be laid out.
        PreferenceFragment page = (PreferenceFragment) settings.getFragmentManager()
                .findFragmentByTag(settings.getString(pageKey));
        Preference item = page.findPreference(settings.getString(itemKey));
        item.performClick(page.getPreferenceScreen());
    }
}
