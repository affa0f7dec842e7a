/*
 * Hosts PluginManagerFragment in a bare FragmentActivity, waits for both plug-in rows, then
 * installs the ad-block plug-in through its row button. Success is read two ways: the button label
 * flips from Install to Uninstall, and the ad-block switch preference becomes true.
 */
package com.mx.garralia.plugin;

import static com.mx.garralia.Screens.find;
import static com.mx.garralia.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;

import com.mx.brisarex.utils.PreferenceUtils;
import com.mx.garralia.R;
import com.mx.garralia.plugin.ui.PluginManagerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The plug-in manager page lists the mail and the ad-block plug-ins; installing the ad-block
 * plug-in turns the ad-block switch on.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginManagerPageTest {

    @Test
    public void installingAdBlockPluginTurnsBlockingOn() throws Exception {
        final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so its list view can be found on the next
        // line.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new PluginManagerFragment()).commitNow();
        final View page = activity.findViewById(R.id.list_id);
        waitFor(() -> find(page, "Disposable mail") != null && find(page, "Ad blocking") != null);

        final String key = activity.getString(R.string.pref_key_ad_block_switch);
        Button adBlockButton = button(page, "Ad blocking");
        assertEquals("Install", adBlockButton.getText().toString());
        adBlockButton.performClick();

        waitFor(() -> "Uninstall".contentEquals(button(page, "Ad blocking").getText()));
        // The default is false, so this passes only if installing wrote true under the switch's
        // key.
        assertTrue(PreferenceUtils.getPreferences(activity).getBoolean(key, false));
    }

    /** The install/uninstall button of the plug-in row titled title. */
    private static Button button(View page, String title) {
        // The button is searched inside the title's parent row, so each plug-in's own button is
        // used, not the first one on the page.
        View row = (View) find(page, title).getParent();
        Button button = (Button) row.findViewById(R.id.plugin_enable_btn);
        assertNotNull(button);
        return button;
    }
}
