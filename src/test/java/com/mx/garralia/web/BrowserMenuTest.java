/*
 * One Robolectric test starts the browser activity on a fixed URL and then drives the page menu
 * through the private menu helper, which opens the tool bar's menu, finds an item by its title
 * text and clicks it. Each tap is checked by its effect outside the menu: the next started
 * activity, the GhostModeState singleton and stored preferences, the web view's user agent, and
 * the quick dial store. The fields activity and webRoot are set at the start of the test and must
 * be in place before menu runs.
 */
package com.mx.garralia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.mx.garralia.Screens.find;
import static com.mx.garralia.Screens.idle;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.mx.brisarex.utils.PreferenceUtils;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.quickdial.QuickDialDbUtils;
import com.mx.garralia.web.state.GhostModeState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The page menu of the tool bar on an open page: share sends the URL, ghost mode is stored, PC
 * mode gives the page a desktop user agent, and "add to" puts the page in quick dial.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserMenuTest {
    /**
     * Used as the first loaded page, inside the shared text and as the quick dial entry, so all
     * three checks rely on this one value.
     */
    private static final String URL = "http://menu.example/page";

    private MxBrowserActivity activity;
    private View webRoot;

    @Test
    public void pageToolsFromTheMenu() {
        ActivityController<MxBrowserActivity> activityScreen = Robolectric.buildActivity(MxBrowserActivity.class, new Intent().putExtra("url", URL)).setup();
        activity = activityScreen.get();
        idle();
        // The menu button and item labels are looked up under this fragment's view, so menu can
        // only be called after this assignment.
        webRoot = activity.getSupportFragmentManager().findFragmentByTag("webview").getView();
        WebView page = activity.getWebView();
        assertEquals(URL, shadowOf(page).getLastLoadedUrl());

        menu(R.string.menu_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(URL));

        // Checks the starting state, so the flip below shows the ghost item turned traceless on
        // rather than finding it already set.
        assertFalse(GhostModeState.getInstance().traceless);
        menu(R.string.menu_ghost);
        assertTrue(GhostModeState.getInstance().traceless);
        assertTrue(PreferenceUtils.getPreferences(activity).getBoolean("traceless", false));

        menu(R.string.menu_pc_mode);
        assertTrue(GhostModeState.getInstance().pcMode);
        assertTrue(page.getSettings().getUserAgentString(), page.getSettings().getUserAgentString().contains("Windows"));
        // A second tap on the same item turns PC mode off; the check is that the "Windows" marker
        // leaves the user agent again.
        menu(R.string.menu_pc_mode);
        assertFalse(page.getSettings().getUserAgentString(), page.getSettings().getUserAgentString().contains("Windows"));

        menu(R.string.menu_launcher);
        // The "add to" item opens a dialog, so the quick dial button is found in the latest shown
        // dialog, not under webRoot.
        View quickAdd = ShadowDialog.getLatestDialog().findViewById(R.id.web_menu_quick_add_quickdial);
        quickAdd.performClick();
        idle();
        assertTrue(QuickDialDbUtils.existsUrl(URL));
        activityScreen.pause().stop().destroy();
    }

    /** Opens the tool bar's menu and taps the item with this title. */
    private void menu(int title) {
        webRoot.findViewById(R.id.max_home_menu).performClick();
        idle();
        View label = find(webRoot, activity.getString(title));
        assertNotNull(activity.getString(title), label);
        ((View) label.getParent()).performClick();
        idle();
    }
}
