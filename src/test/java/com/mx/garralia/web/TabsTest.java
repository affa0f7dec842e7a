/*
 * Three Robolectric tests each build MxBrowserActivity with a "url" extra, run the main looper
 * with idle, and reach the tabs through the "webview" fragment's ClientViewManager. New tabs come
 * from posting an OpenUrlEvent on the shared bus, while switching and closing go through the
 * fragment's selectWindow and closeWindow. Page loads are faked by calling the web view client's
 * onPageStarted and onPageFinished directly, and the reopen gesture is replayed as raw touch
 * events through touch. lastLoaded reads a tab's last loaded URL from its web view's shadow, and
 * each test tears its activity down at the end.
 */
package com.mx.garralia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.mx.garralia.Screens.idle;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.mx.brisarex.bus.MxBusProvider;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.clientview.MxWebClientView;
import com.mx.garralia.event.OpenUrlEvent;
import com.mx.garralia.web.config.WebViewSettings;
import com.mx.garralia.web.core.ClientViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Tabs of the phone browser: a "url" extra opens the first tab, an OpenUrlEvent a new one; switch,
 * close, and the down-left gesture reopens the last closed tab. A page's link to the internal
 * error address does not crash a release build.
 */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    @Test
    public void newSwitchCloseAndReopenTab() {
        Intent start = new Intent().putExtra("url", "http://one.example/");
        ActivityController<MxBrowserActivity> activityScreen = Robolectric.buildActivity(MxBrowserActivity.class, start).setup();
        MxBrowserActivity activity = activityScreen.get();
        idle();
        WebViewFragment fragment = (WebViewFragment) activity.getSupportFragmentManager().findFragmentByTag("webview");
        ClientViewManager<?> tabs = fragment.getClientViewManager();
        assertTrue(fragment.isVisible());
        assertEquals(1, tabs.getCount());
        assertEquals("http://one.example/", lastLoaded(tabs, 0));

        MxBusProvider.getInstance().post(new OpenUrlEvent("http://two.example/", true));
        idle();
        assertEquals(2, tabs.getCount());
        // The new tab is added at index 1 and becomes the current one.
        assertEquals(1, tabs.getCurrentIndex());
        assertEquals("http://two.example/", lastLoaded(tabs, 1));

        fragment.selectWindow(0);
        idle();
        assertEquals(0, tabs.getCurrentIndex());
        // After switching, getWebView returns the shown tab's web view, so its URL is the first
        // tab's.
        assertEquals("http://one.example/", activity.getWebView().getUrl());

        fragment.closeWindow(0);
        idle();
        assertEquals(1, tabs.getCount());
        // Closing index 0 shifts the remaining tab down, so the second page now sits at index 0.
        assertEquals("http://two.example/", lastLoaded(tabs, 0));

        // Down then left with gestures turned on: reopen the closed tab.
        WebViewSettings.getInstance().gestureEnabled = true;
        // The touches go to the parent of the current tab's view, the container that receives the
        // gesture.
        View container = (View) tabs.getCurrentView().getParent();
        // 200 dp in pixels; at density 1.0, d is 200 and the stroke runs from (400,200) down to
        // (400,400), then left to (200,400): a down leg and a left leg of 200 dp each.
        float d = 200 * activity.getResources().getDisplayMetrics().density;
        touch(container, MotionEvent.ACTION_DOWN, d * 2, d);
        touch(container, MotionEvent.ACTION_MOVE, d * 2, d * 2);
        touch(container, MotionEvent.ACTION_MOVE, d, d * 2);
        touch(container, MotionEvent.ACTION_UP, d, d * 2);
        idle();
        // The reopened tab brings the count back to two, becomes current and loads the closed
        // first URL.
        assertEquals(2, tabs.getCount());
        assertEquals("http://one.example/", lastLoaded(tabs, tabs.getCurrentIndex()));
        activityScreen.pause().stop().destroy();
    }

    @Test
    public void stopShowsWhileTheShownTabLoadsAndRefreshOnceItHasLoaded() {
        ActivityController<MxBrowserActivity> activityScreen = Robolectric.buildActivity(MxBrowserActivity.class,
                new Intent().putExtra("url", "http://one.example/")).setup();
        MxBrowserActivity activity = activityScreen.get();
        idle();
        WebViewFragment fragment = (WebViewFragment) activity.getSupportFragmentManager().findFragmentByTag("webview");
        View refresh = fragment.getView().findViewById(R.id.mx_title_refresh_iv);
        View stop = fragment.getView().findViewById(R.id.mx_title_stop_loading_iv);
        WebView one = activity.getWebView();
        // Calling the client directly fakes the start of a load without any network.
        shadowOf(one).getWebViewClient().onPageStarted(one, "http://one.example/", null);
        assertEquals(View.VISIBLE, stop.getVisibility());
        assertEquals(View.GONE, refresh.getVisibility());
        shadowOf(one).getWebViewClient().onPageFinished(one, "http://one.example/");
        assertEquals(View.GONE, stop.getVisibility());
        assertEquals(View.VISIBLE, refresh.getVisibility());

        // Back on a tab that is still loading, after one that has loaded.
        shadowOf(one).getWebViewClient().onPageStarted(one, "http://one.example/next", null);
        MxBusProvider.getInstance().post(new OpenUrlEvent("http://two.example/", true));
        idle();
        WebView two = activity.getWebView();
        shadowOf(two).getWebViewClient().onPageFinished(two, "http://two.example/");
        // While tab two is shown and finished, the title bar offers refresh.
        assertEquals(View.VISIBLE, refresh.getVisibility());
        fragment.selectWindow(0);
        idle();
        // Going back to tab one must bring back its loading state, with stop shown and refresh
        // gone: the buttons follow the shown tab, not the last page event.
        assertEquals(View.VISIBLE, stop.getVisibility());
        assertEquals(View.GONE, refresh.getVisibility());
        activityScreen.pause().stop().destroy();
    }

    @Test
    public void pageLinkToTheErrorAddressKeepsTheBrowserRunning() {
        ActivityController<MxBrowserActivity> activityScreen = Robolectric.buildActivity(MxBrowserActivity.class,
                new Intent().putExtra("url", "http://one.example/")).setup();
        idle();
        WebView one = activityScreen.get().getWebView();
        // True means the browser handles the error address itself instead of letting the web view
        // load it; the call must also return without throwing.
        assertTrue(shadowOf(one).getWebViewClient().shouldOverrideUrlLoading(one, "mx://error"));
        activityScreen.pause().stop().destroy();
    }

    private static String lastLoaded(ClientViewManager<?> tabs, int index) {
        // Each tab's view is cast to MxWebClientView to reach its web view and the shadow that
        // records the last loaded URL.
        MxWebClientView view = (MxWebClientView) tabs.getItem(index).getView();
        return shadowOf(view.getWebView()).getLastLoadedUrl();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event with meta state 0 whose down time and event time are both now; it
        // is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
