/*
 * Launches the browser activity on an extra-large landscape configuration with a "url" extra, then
 * inspects the fragment hosted in android.R.id.content and its client views. The tab strip is
 * reached through the parent of its "+" button. The page title is fed in through the
 * WebChromeClient that Robolectric recorded. The activity is torn down through pause, stop and
 * destroy at the end.
 */
package com.mx.garralia.tablet;

import static com.mx.garralia.Screens.idle;
import static com.mx.garralia.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.clientview.MxWebClientView;
import com.mx.garralia.web.core.ClientViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * On a tablet the browser screen hosts TabletBrowserFragment: the page given by the "url" extra
 * and the tablet home get a tab each in the tab strip, the page's title names its tab, and "+"
 * adds a tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class TabletBrowserTest {

    @Test
    public void tabletLayoutHostsTheTabletBrowser() {
        String url = "http://tablet.example/";
        ActivityController<MxBrowserActivity> activityScreen = Robolectric.buildActivity(MxBrowserActivity.class,
                new Intent().putExtra("url", url)).setup();
        MxBrowserActivity activity = activityScreen.get();
        idle();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(fragment instanceof TabletBrowserFragment);
        ClientViewManager<?> views = ((TabletBrowserFragment) fragment).getClientViewManager();
        assertEquals(2, views.getCount());
        // The order of the two client views is not fixed, so the web view's index is found first
        // and the other view must be the tablet home.
        int web = views.getItem(0).getView() instanceof MxWebClientView ? 0 : 1;
        assertTrue(views.getItem(1 - web).getView() instanceof TabletHomeView);
        WebView page = ((MxWebClientView) views.getItem(web).getView()).getWebView();
        // Robolectric's shadow records the last URL the WebView was asked to load, which shows the
        // "url" extra was opened.
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        View strip = fragment.getView().findViewById(R.id.tab_panel_add);
        // The "+" button's parent is taken as the strip and must implement ITabPanel, or the cast
        // fails.
        ITabPanel tabs = (ITabPanel) strip.getParent();
        int before = tabs.getTabCount();
        // Calls the chrome client as WebView would when a title arrives, and idle lets the tab
        // label update before the strip's text is read.
        shadowOf(page).getWebChromeClient().onReceivedTitle(page, "Tablet page");
        idle();
        assertTrue(text(tabs.getView()), text(tabs.getView()).contains("Tablet page"));

        strip.performClick();
        idle();
        assertEquals(before + 1, tabs.getTabCount());
        // The new tab lands at index before, the old count, and is expected to be the selected
        // one.
        assertEquals(before, tabs.getSelectedIndex());
        activityScreen.pause().stop().destroy();
    }
}
