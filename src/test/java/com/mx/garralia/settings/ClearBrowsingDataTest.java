/*
 * Two tests open the safety page of SettingPage through openSafety and toggle its checkbox rows
 * with clickPreference. The first seeds a history row and a cookie, ticks cookies and unticks
 * cache. It presses the clear button, then polls with waitUntil until both are gone. The second
 * unticks the two boxes ticked by default and checks that the button is disabled. openSafety runs
 * main-looper tasks one at a time until the fragment has a view, then lays out its list by hand so
 * the button gets bound. waitUntil and Check also serve AdBlockAndAboutTest.
 */
package com.mx.garralia.settings;

import static com.mx.garralia.settings.SettingPageTest.clickPreference;
import static com.mx.garralia.settings.SettingPageTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ListView;

import com.mx.garralia.R;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.history.HistoryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Clear browsing data (the safety page): history and cache are ticked by default, the user ticks
 * cookies too and presses "clear": the history rows and the cookies are gone. With nothing ticked
 * the clear button is off.
 */
@RunWith(RobolectricTestRunner.class)
public class ClearBrowsingDataTest {

    @Test
    public void clearsTickedHistoryAndCookies() throws Exception {
        HistoryManager.getInstance().addHistory("Cats", "http://cats.example/");
        CookieManager.getInstance().setCookie("http://cats.example/", "sid=42");
        // The history row is written later than the call, so the test waits for it before opening
        // the page.
        waitUntil(new Check() {
            public boolean ok() {
                return historyRows("url = 'http://cats.example/'") == 1;
            }
        });
        SettingPage page = Robolectric.buildActivity(SettingPage.class).setup().get();
        idle();

        String tag = page.getString(R.string.pref_key_header_safety);
        PreferenceFragment safety = openSafety(page);
        CheckBoxPreference cookies = (CheckBoxPreference) safety.findPreference(page.getString(R.string.pref_key_clear_cookies));
        // History is ticked and cookies unticked by default.
        assertTrue(((CheckBoxPreference) safety.findPreference(page.getString(R.string.pref_key_clear_history))).isChecked());
        assertFalse(cookies.isChecked());
        // Each click toggles the box, so cookies becomes ticked.
        clickPreference(page, tag, page.getString(R.string.pref_key_clear_cookies));
        assertTrue(cookies.isChecked());
        // The web cache clear needs the WebView provider, which Robolectric lacks: untick it.
        clickPreference(page, tag, page.getString(R.string.pref_key_clear_cache));

        ButtonPreference clearAll = (ButtonPreference) safety.findPreference(page.getString(R.string.pref_key_clear_all));
        // The button exists only once openSafety has laid the list out.
        assertNotNull(clearAll.getButton());
        assertTrue(clearAll.getButton().isEnabled());
        clearAll.getButton().performClick();
        waitUntil(new Check() {
            public boolean ok() {
                // Clearing finishes later than the click, so both the history table and the cookie
                // are polled until empty.
                return historyRows("1") == 0 && CookieManager.getInstance().getCookie("http://cats.example/") == null;
            }
        });
        assertNull(CookieManager.getInstance().getCookie("http://cats.example/"));
        assertEquals(0, historyRows("1"));
    }

    @Test
    public void nothingTickedDisablesClear() {
        SettingPage page = Robolectric.buildActivity(SettingPage.class).setup().get();
        idle();
        String tag = page.getString(R.string.pref_key_header_safety);
        PreferenceFragment safety = openSafety(page);
        clickPreference(page, tag, page.getString(R.string.pref_key_clear_cache));
        clickPreference(page, tag, page.getString(R.string.pref_key_clear_history));
        // Advances the paused looper's clock by one second and runs the tasks due in that time, so
        // delayed updates of the button's state have run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        ButtonPreference clearAll = (ButtonPreference) safety.findPreference(page.getString(R.string.pref_key_clear_all));
        assertFalse(clearAll.getButton().isEnabled());
    }

    /**
     * Opens the safety page from the header. The page polls until its "clear" button is bound,
     * which happens when the first frame lays the rows out: run the opening, then lay out.
     */
    private static PreferenceFragment openSafety(SettingPage page) {
        String tag = page.getString(R.string.pref_key_header_safety);
        SettingPageTest.clickRow(page, page.getString(R.string.pref_key_header), tag);
        PreferenceFragment safety = null;
        // Runs queued tasks one at a time and looks the fragment up again after each, stopping as
        // soon as it exists and has a view.
        while (safety == null || safety.getView() == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            safety = (PreferenceFragment) page.getFragmentManager().findFragmentByTag(tag);
        }
        ListView list = safety.getView().findViewById(android.R.id.list);
        // Measures and lays out the list at an exact 480 by 2000 px in place of the first frame,
        // then idles so the page's polling finds the bound button.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        idle();
        return safety;
    }

    private static int historyRows(String where) {
        // The where text is pasted into the SQL; "1" counts every row. The cursor is closed in
        // finally.
        Cursor c = BrowserDatabase.getInstance().getCurrentDatabase().rawQuery("SELECT COUNT(*) FROM history WHERE " + where, null);
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    /**
     * One-method condition polled by waitUntil.
     */
    interface Check {
        boolean ok();
    }

    static void waitUntil(Check check) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // Polls the check, then idles and sleeps 20 ms between tries; it throws after 30 s. Unlike
        // waitFor in the password test, it returns at once when the check passes, with no final
        // idle.
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not reached in 30 s");
            }
            idle();
            Thread.sleep(20);
        }
    }
}
