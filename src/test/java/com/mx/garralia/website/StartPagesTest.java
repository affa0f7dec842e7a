/*
 * The first test runs two activity lifetimes in a row: the first loads a page and waits until its
 * host appears under the per-user session key, and the second starts with no URL and must reopen
 * that page. Stored preferences carry over from one activity to the next within the test, and that
 * is what links the two starts. The second test starts the activity with the search page action
 * and finds the search dialog fragment by its tag.
 */
package com.mx.garralia.website;

import static com.mx.garralia.Screens.idle;
import static com.mx.garralia.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.mx.brisarex.utils.PreferenceUtils;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.address.MxSearchPageDialog;
import com.mx.garralia.clientview.MxWebClientView;
import com.mx.garralia.web.WebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * What the browser shows at start: last session's page is reopened (the "reopen pages" setting is
 * on by default), and the launcher shortcut of the search page opens the search page.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPagesTest {
    private static final String URL = "http://session.example/read";

    @Test
    public void lastSessionPageReopensAtStart() throws Exception {
        ActivityController<MxBrowserActivity> first = Robolectric.buildActivity(MxBrowserActivity.class,
                new Intent().putExtra("url", URL)).setup();
        idle();
        WebView page = first.get().getWebView();
        shadowOf(page).getWebViewClient().onPageStarted(page, URL, null);
        // The key ends with the current account's user id, so the check reads the session of that
        // user.
        final String key = "pref_last_open_websites_" + AccountManager.getInstance().getUserId();
        // The session is not read just once after onPageStarted; waitFor polls until the stored
        // text mentions the page's host.
        waitFor(() -> PreferenceUtils.getPreferences(first.get()).getString(key, "").contains("session.example"));
        first.pause().stop().destroy();

        // No intent extras, so whatever page shows must come from the saved session.
        ActivityController<MxBrowserActivity> secondScreen = Robolectric.buildActivity(MxBrowserActivity.class).setup();
        MxBrowserActivity second = secondScreen.get();
        // Advances the main looper 500 ms of fake time, so delayed work posted during the restore
        // runs before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        WebViewFragment web = (WebViewFragment) second.getSupportFragmentManager().findFragmentByTag("webview");
        // Exactly one tab: the reopened one, and no other.
        assertEquals(1, web.getClientViewManager().getCount());
        MxWebClientView reopened = (MxWebClientView) web.getClientViewManager().getCurrentView();
        assertEquals(URL, shadowOf(reopened.getWebView()).getLastLoadedUrl());
        assertTrue(web.isVisible());
        // Closing the tab drops it from the saved session, so later starts open nothing.
        web.onCloseAllClientView();
        idle();
        secondScreen.pause().stop().destroy();
    }

    @Test
    public void searchPageShortcutOpensTheSearchPage() {
        Intent shortcut = new Intent(MxBrowserActivity.ACTION_OPEN_SEARCH_PAGE);
        ActivityController<MxBrowserActivity> activityScreen = Robolectric.buildActivity(MxBrowserActivity.class, shortcut).setup();
        MxBrowserActivity activity = activityScreen.get();
        idle();
        // The search page is a dialog fragment under the "address_page" tag; isShowing checks that
        // its dialog is up, not only that the fragment was added.
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("address_page");
        assertTrue(page instanceof MxSearchPageDialog);
        assertTrue(((MxSearchPageDialog) page).getDialog().isShowing());
        activityScreen.pause().stop().destroy();
    }
}
