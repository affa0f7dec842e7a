/*
 * Drives the browser's home search bar under Robolectric. Each test builds MxBrowserActivity and
 * clicks the quick search bar so the fragment tagged "address_page" is attached. It then types
 * into that fragment's address field, submits with IME_ACTION_GO and checks whether the "webview"
 * or the "home" fragment is visible. The first test also reads the SearchHistoryManager singleton
 * after the search and again after clearing, and ends with the history empty. Waits go through
 * Screens.idle and Screens.waitFor, and each test tears its activity down through pause, stop and
 * destroy.
 */
package com.mx.garralia.address;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.mx.garralia.Screens.find;
import static com.mx.garralia.Screens.idle;
import static com.mx.garralia.Screens.text;
import static com.mx.garralia.Screens.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.clientview.MxWebClientView;
import com.mx.garralia.web.WebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The search page from the home search bar: hot words from the stub server, a typed keyword
 * opens its search in a tab and is kept in the search history, which the page then offers and
 * clears. The home address typed there shows the home page, also with a page's tab open.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchPageTest {
    /** The stub server's hot words; the page shows a batch of them. */
    private static final List<String> HOT_WORDS = Arrays.asList("weather today", "world cup",
            "stock market", "new phone release", "movie tickets", "train timetable", "recipe ideas",
            "football scores", "music charts", "travel deals");

    @Test
    public void searchFromTheHomeBarKeepsAndClearsHistory() throws Exception {
        ActivityController<MxBrowserActivity> activityScreen = Robolectric.buildActivity(MxBrowserActivity.class).setup();
        MxBrowserActivity activity = activityScreen.get();
        idle();
        activity.findViewById(R.id.quick_search_bar).performClick();
        idle();
        // The page's view is read right after the click, because the fragment found by tag is the
        // one the click has just attached.
        final View page = searchPage(activity).getView();
        // The stub server's hot words arrive asynchronously, so the test polls until any one of
        // them appears in the page's text. Any match is enough, since the page shows only a batch
        // of the list.
        waitFor(() -> HOT_WORDS.stream().anyMatch(text(page)::contains));

        EditText input = (EditText) page.findViewById(R.id.address_input_et);
        input.setText("garden tools");
        idle();
        // Calling onEditorAction with IME_ACTION_GO submits the typed keyword as the keyboard's Go
        // key would.
        input.onEditorAction(EditorInfo.IME_ACTION_GO);
        // Advancing the main looper by one second lets main-thread tasks posted with a delay of up
        // to a second run before the webview fragment is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        WebViewFragment web = (WebViewFragment) activity.getSupportFragmentManager().findFragmentByTag("webview");
        assertTrue(web.isVisible());
        // The client view manager's current view is cast to MxWebClientView to reach its WebView,
        // whose shadow reports the last URL loaded into it.
        String loaded = shadowOf(((MxWebClientView) web.getClientViewManager().getCurrentView()).getWebView())
                .getLastLoadedUrl();
        // The space must reach the URL encoded, so "garden tools" shows up as garden%20tools. The
        // assertion message prints the loaded URL on failure.
        assertTrue(loaded, loaded.startsWith("http") && loaded.contains("garden%20tools"));
        // History is polled rather than read at once, and entry 0 must then be the keyword just
        // searched.
        waitFor(() -> !SearchHistoryManager.getInstance().getRecentSearches().isEmpty());
        assertEquals("garden tools", SearchHistoryManager.getInstance().getRecentSearches().get(0).text);

        // Back closes the page's tab and shows home; the search page now offers the keyword.
        activity.onBackPressed();
        idle();
        activity.findViewById(R.id.quick_search_bar).performClick();
        idle();
        final View again = searchPage(activity).getView();
        waitFor(() -> text(again).contains("garden tools"));
        // The clear label only opens a confirmation; the history is cleared by the dialog's
        // common_confirm button, which is found by its text.
        again.findViewById(R.id.list_label_tv_clear).performClick();
        idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        find(confirm.getWindow().getDecorView(), activity.getString(R.string.common_confirm)).performClick();
        // The stored history and the page's text are waited on separately, since the list on
        // screen is checked apart from SearchHistoryManager.
        waitFor(() -> SearchHistoryManager.getInstance().getRecentSearches().isEmpty());
        waitFor(() -> !text(again).contains("garden tools"));
        activityScreen.pause().stop().destroy();
    }

    @Test
    public void typedHomeAddressShowsHomeWithATabOpen() {
        // The url extra opens the activity with a page's tab, so the webview fragment exists
        // before the home button is pressed.
        Intent open = new Intent().putExtra("url", "http://one.example/");
        ActivityController<MxBrowserActivity> activityScreen = Robolectric.buildActivity(MxBrowserActivity.class, open).setup();
        MxBrowserActivity activity = activityScreen.get();
        idle();
        WebViewFragment web = (WebViewFragment) activity.getSupportFragmentManager().findFragmentByTag("webview");
        web.getView().findViewById(R.id.max_home).performClick();
        idle();
        // After max_home the webview fragment is hidden while its tab stays open, which is the
        // state the typed home address is tried in.
        assertFalse(web.isVisible());
        activity.findViewById(R.id.quick_search_bar).performClick();
        idle();
        EditText input = (EditText) searchPage(activity).getView().findViewById(R.id.address_input_et);
        input.setText("mx://home");
        idle();
        input.onEditorAction(EditorInfo.IME_ACTION_GO);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(web.isVisible());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("home").isVisible());
        activityScreen.pause().stop().destroy();
    }

    /**
     * Looks the search page up by its "address_page" tag; the result is null when no fragment
     * holds that tag.
     */
    private static MxSearchPageDialog searchPage(MxBrowserActivity activity) {
        return (MxSearchPageDialog) activity.getSupportFragmentManager().findFragmentByTag("address_page");
    }
}
