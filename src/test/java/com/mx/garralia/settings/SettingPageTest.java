/*
 * Drives the settings activity through Robolectric the way a user would. Each test builds
 * SettingPage, taps rows of preference-list fragments found by their tag, and picks entries on
 * single-choice pages. It then checks row summaries, the search URL, or the settings of a WebView
 * that was wired up before the change. A tap only takes effect once the main looper is drained, so
 * clickPreference and chooseRadio both call idle before they return. The web-view assertions come
 * only after controller.pause().
 */
package com.mx.garralia.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.Screens;
import com.mx.garralia.settings.search.SearchEngineManager;
import com.mx.garralia.web.state.GhostModeState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings screen: choosing another search engine shows it on the header row and searches
 * then use it; text size and user agent chosen under web browsing reach the web views when the
 * settings are left; reset to defaults brings an open page back to the default text size, user
 * agent and cookies.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingPageTest {

    @Test
    public void searchEngineChangeShowsAndIsUsed() {
        // setup() runs create, start and resume; idle then drains posted work so the header
        // fragment is attached before its rows are looked up.
        SettingPage page = Robolectric.buildActivity(SettingPage.class).setup().get();
        idle();
        String key = page.getString(R.string.pref_key_header_search_engine);
        // Opening the search-engine row shows a fragment tagged with that same key, which is why
        // chooseRadio below gets the key as its page tag; the toolbar title switches to the row's
        // title.
        clickPreference(page, page.getString(R.string.pref_key_header), key);
        assertEquals(page.getString(R.string.pref_title_search_engine),
                ((com.mx.garralia.widget.MxToolBar) page.findViewById(R.id.toolbar)).getTitleView().getText().toString());
        chooseRadio(page, key, "Bing");
        assertEquals("Bing", page.findPreference(key).getSummary().toString());

        // After going back, the summary is read from the header row again, and the choice must
        // also reach SearchEngineManager, whose URL carries the query with its space encoded as
        // %20.
        page.goBack();
        idle();
        assertEquals("Bing", page.findPreference(key).getSummary().toString());
        assertEquals("https://www.bing.com/search?q=red%20cats",
                SearchEngineManager.getInstance().getSearchUrl("red cats"));
    }

    @Test
    public void textSizeAndUserAgentReachWebViews() {
        ActivityController<SettingPage> controller = Robolectric.buildActivity(SettingPage.class).setup();
        SettingPage page = controller.get();
        idle();
        WebView web = new WebView(page);
        GhostModeState state = GhostModeState.getInstance();
        // The web view is bound to the shared GhostModeState's settings handler before anything is
        // changed, so the later assertions check that changes reach a view that already exists.
        state.getSettingsHandler().apply(web.getSettings(), state).update(state, null);

        String header = page.getString(R.string.pref_key_header_web_browsing);
        clickPreference(page, page.getString(R.string.pref_key_header), header);
        String textSize = page.getString(R.string.pref_key_text_size);
        // Both rows sit on the web-browsing page, so each choice is followed by goBack to return
        // to that page before the next row is tapped.
        clickPreference(page, header, textSize);
        chooseRadio(page, textSize, "Large");
        page.goBack();
        idle();
        String ua = page.getString(R.string.pref_key_ua_type);
        clickPreference(page, header, ua);
        chooseRadio(page, ua, "iPhone");
        page.goBack();
        idle();
        assertEquals("Large", page.findPreference(textSize).getSummary().toString());

        // The pending text size and user agent are checked only after pausing the activity;
        // "Large" is expected to give a text zoom of 125.
        controller.pause();
        idle();
        assertEquals(125, web.getSettings().getTextZoom());
        assertTrue(web.getSettings().getUserAgentString(), web.getSettings().getUserAgentString().contains("iPhone"));
    }

    @Test
    public void resetToDefaultsReachesOpenPage() {
        Context app = RuntimeEnvironment.getApplication();
        // Non-default values are committed synchronously, then loaded into BrowserSettings and
        // GhostModeState and applied to a web view, so the reset has an open page to bring back.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_key_text_size), "150")
                .putString(app.getString(R.string.pref_key_ua_type), "iphone").putString("ua_type", "iphone")
                .putBoolean(app.getString(R.string.pref_key_accept_cookie), false)
                .putBoolean(app.getString(R.string.pref_key_back_close), true).commit();
        BrowserSettings.getInstance().loadFromContext(app);
        GhostModeState state = GhostModeState.getInstance();
        state.loadFromContext(app);
        WebView web = new WebView(app);
        state.getSettingsHandler().apply(web.getSettings(), state).update(state, null);

        ActivityController<SettingPage> controller = Robolectric.buildActivity(SettingPage.class).setup();
        SettingPage page = controller.get();
        idle();
        clickPreference(page, page.getString(R.string.pref_key_header), page.getString(R.string.pref_key_header_reset));
        // The reset asks for confirmation, and the dialog's OK button is found by its label in the
        // dialog's view tree.
        Screens.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), page.getString(R.string.common_ok)).performClick();
        controller.pause();
        idle();

        assertEquals(100, web.getSettings().getTextZoom());
        assertFalse(web.getSettings().getUserAgentString(), web.getSettings().getUserAgentString().contains("iPhone"));
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertFalse(BrowserSettings.getInstance().backClose);
    }

    /** Taps the row of the preference key on the settings page shown under pageTag. */
    public static void clickPreference(SettingPage page, String pageTag, String key) {
        clickRow(page, pageTag, key);
        idle();
    }

    static void clickRow(SettingPage page, String pageTag, String key) {
        // The fragment is the one shown under pageTag; if no fragment has that tag, the calls on
        // it below fail before any row is searched.
        PreferenceFragment fragment = (PreferenceFragment) page.getFragmentManager().findFragmentByTag(pageTag);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        Preference preference = fragment.findPreference(key);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched by identity, so the adapter's items must be the very Preference
            // objects the fragment holds.
            if (adapter.getItem(i) == preference) {
                // performItemClick goes through the list's item-click listener, the same path as a
                // real tap, with a freshly built row view.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        // Reached when no row holds the preference, for instance when the key belongs to a
        // different page.
        fail("no row " + key);
    }

    /** Taps the choice with this label on the single-choice page shown under pageTag. */
    static void chooseRadio(SettingPage page, String pageTag, String label) {
        Fragment fragment = page.getFragmentManager().findFragmentByTag(pageTag);
        RecyclerView list = fragment.getView().findViewById(R.id.list_id);
        // The list has no real window, so it is measured and laid out at a fixed 480 by 1600
        // before it has children. Only the choices that fit in that area become child views, and
        // each child is cast to TextView.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = (TextView) list.getChildAt(i);
            if (label.contentEquals(row.getText())) {
                row.performClick();
                idle();
                return;
            }
        }
        fail("no choice " + label);
    }

    static void idle() {
        // Runs the tasks queued on the main looper, so clicks and fragment transactions posted by
        // the code under test have happened before the next lookup.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
