/*
 * Two tests drive SettingPage through Robolectric and open sub-pages by clicking header rows with
 * clickPreference. The ad-block test writes the switch preference and has BrowserAdBlocker reload
 * it with loadAdBlockJNI. It then checks both directions: the page shows the blocker's state and
 * count, and a click on the switch turns the blocker off after another reload. The About test
 * checks the version summary and clicks check-for-update. It polls with
 * ClearBrowsingDataTest.waitUntil until a dialog shows the change-log text, then checks the stub
 * server saw the config request. texts gathers the text shown under a view for that check.
 */
package com.mx.garralia.settings;

import static com.mx.garralia.settings.SettingPageTest.clickPreference;
import static com.mx.garralia.settings.SettingPageTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.brisarex.utils.PreferenceUtils;
import com.mx.stubserver.StubServer;

import org.galvovo.android.BrowserAdBlocker;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The ad-block page (its switch shows and sets what the blocker reads, with the blocked count) and
 * the About page (version shown; "check for update" asks the update server and offers the new
 * version with its change log).
 */
@RunWith(RobolectricTestRunner.class)
public class AdBlockAndAboutTest {

    @Test
    public void adBlockSwitchFollowsBlocker() {
        SettingPage page = Robolectric.buildActivity(SettingPage.class).setup().get();
        idle();
        String key = page.getString(R.string.pref_key_ad_block_switch);
        // The preference is written before the reload, so the blocker starts enabled.
        PreferenceUtils.putBoolean(page, key, true);
        BrowserAdBlocker.getInstance().loadAdBlockJNI(page);
        assertTrue(BrowserAdBlocker.getInstance().ismEnabled());

        String tag = page.getString(R.string.pref_key_header_adblock);
        clickPreference(page, page.getString(R.string.pref_key_header), tag);
        // The sub-page fragment is registered under its header key, which is the tag used here.
        PreferenceFragment adblock = (PreferenceFragment) page.getFragmentManager().findFragmentByTag(tag);
        CheckBoxPreference blockSwitch = (CheckBoxPreference) adblock.findPreference(key);
        assertTrue(blockSwitch.isChecked());
        // The count title is expected to be formatted from the blocker's current total.
        assertEquals(page.getString(R.string.adblock_month_count_block, BrowserAdBlocker.getInstance().getTotalBlockedCount()),
                adblock.findPreference(page.getString(R.string.pref_key_ad_block_count)).getTitle().toString());

        // The click toggles and stores the preference; the blocker only sees the change after
        // loadAdBlockJNI runs again.
        clickPreference(page, tag, key);
        assertFalse(blockSwitch.isChecked());
        BrowserAdBlocker.getInstance().loadAdBlockJNI(page);
        assertFalse(BrowserAdBlocker.getInstance().ismEnabled());
    }

    @Test
    public void aboutShowsVersionAndChecksForUpdate() throws Exception {
        final SettingPage page = Robolectric.buildActivity(SettingPage.class).setup().get();
        idle();
        String tag = page.getString(R.string.pref_key_header_about);
        clickPreference(page, page.getString(R.string.pref_key_header), tag);
        PreferenceFragment about = (PreferenceFragment) page.getFragmentManager().findFragmentByTag(tag);
        assertEquals("Ver.1.0",
                about.findPreference(page.getString(R.string.pref_key_about)).getSummary().toString());

        clickPreference(page, tag, page.getString(R.string.pref_key_check_update));
        // The update check completes later, so this polls until the latest showing dialog contains
        // the change-log text.
        ClearBrowsingDataTest.waitUntil(new ClearBrowsingDataTest.Check() {
            public boolean ok() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains("faster page loading");
            }
        });
        boolean asked = false;
        for (StubServer.Request request : StubServer.requests()) {
            // Any recorded request for the config path sets the flag, whatever its method.
            asked |= "/mxbrowser/config.xml".equals(request.path);
        }
        assertTrue(asked);
    }

    /**
     * Depth-first walk: each TextView's text followed by a newline, then each child's text in
     * child order.
     */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
