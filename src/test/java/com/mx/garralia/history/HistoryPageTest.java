/*
 * Checks the history page end to end. The test empties the history table, opens MxBrowserActivity
 * on a URL and fires the title callback so that one visit is recorded. It inserts a second visit
 * dated a day earlier straight into the table, then reaches HistoryActivity through the browser
 * menu. The list's text is checked for the order of day labels and titles, then filtered with the
 * search field, trimmed with one delete button and emptied through the clear-all dialog. count()
 * reads the table after each step, so both the database and the screen are waited on.
 */
package com.mx.garralia.history;

import static com.mx.garralia.Screens.find;
import static com.mx.garralia.Screens.idle;
import static com.mx.garralia.Screens.text;
import static com.mx.garralia.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.mx.brisarex.utils.DateUtils;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.db.BrowserDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The history page: a page whose title arrives is recorded, the page (opened from the browser
 * menu) lists the visits under a label per day, filters by a keyword, deletes a row and clears all.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryPageTest {

    @Test
    public void visitsListedByDaySearchedDeletedAndCleared() throws Exception {
        // The database outlives one app in the test JVM: start from an empty history.
        BrowserDatabase.getInstance().getCurrentDatabase().delete("history", null, null);
        String url = "http://news.example/today";
        ActivityController<MxBrowserActivity> browserScreen = Robolectric.buildActivity(MxBrowserActivity.class,
                new Intent().putExtra("url", url)).setup();
        MxBrowserActivity browser = browserScreen.get();
        idle();
        WebView page = browser.getWebView();
        // Delivering a title through the WebChromeClient makes the browser record the visit, and
        // the wait expects exactly one row.
        shadowOf(page).getWebChromeClient().onReceivedTitle(page, "Morning news");
        waitFor(() -> count() == 1);
        // The older visit is stamped 24 hours before now. Its day label below is formatted from
        // the same value, so the label matches the row.
        long yesterday = System.currentTimeMillis() - 24L * 60 * 60 * 1000;
        ContentValues old = new ContentValues();
        old.put("title", "Weather report");
        old.put("url", "http://weather.example/");
        old.put("visits", 1);
        old.put("last_visit", yesterday);
        // The row is inserted directly, so only the list can show that it is read back from the
        // table.
        BrowserDatabase.getInstance().getCurrentDatabase().insert("history", null, old);

        View webRoot = browser.getSupportFragmentManager().findFragmentByTag("webview").getView();
        webRoot.findViewById(R.id.max_home_menu).performClick();
        idle();
        ((View) find(webRoot, browser.getString(R.string.account_history)).getParent()).performClick();
        idle();
        Intent next = shadowOf(browser).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<HistoryActivity> historyScreen = Robolectric.buildActivity(HistoryActivity.class, next).setup();
        HistoryActivity history = historyScreen.get();
        final View list = history.findViewById(R.id.history_recycler);
        String pattern = history.getString(R.string.date_pattern_ymd);
        // Both labels use the page's own date_pattern_ymd, so the searched text matches what the
        // list prints.
        final String today = DateUtils.format(pattern, System.currentTimeMillis());
        final String dayBefore = DateUtils.format(pattern, yesterday);
        waitFor(() -> text(list).contains("Weather report"));
        String shown = text(list);
        // The three index checks require this order: today's label, today's title, the earlier
        // day's label, then that day's title. The message prints the whole list text on failure.
        assertTrue(shown, shown.indexOf(today) < shown.indexOf("Morning news"));
        assertTrue(shown, shown.indexOf("Morning news") < shown.indexOf(dayBefore));
        assertTrue(shown, shown.indexOf(dayBefore) < shown.indexOf("Weather report"));

        ((EditText) history.findViewById(R.id.history_search_edit)).setText("weather");
        waitFor(() -> !text(list).contains("Morning news"));
        assertTrue(text(list).contains("Weather report"));

        // With the filter on, the one delete button found belongs to Weather report, so one row,
        // the recorded visit, is left.
        list.findViewById(R.id.del_history_btn).performClick();
        waitFor(() -> count() == 1);
        waitFor(() -> !text(list).contains("Weather report"));

        ((EditText) history.findViewById(R.id.history_search_edit)).setText("");
        // Clearing the filter must bring Morning news back before clear-all is pressed.
        waitFor(() -> text(list).contains("Morning news"));
        history.findViewById(R.id.history_clear_all).performClick();
        idle();
        // The clear-all confirmation is the latest dialog, and its common_ok button is found by
        // text.
        View ok = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), history.getString(R.string.common_ok));
        ok.performClick();
        waitFor(() -> count() == 0);
        waitFor(() -> !text(list).contains("Morning news"));
        // The empty view must show once no visits remain.
        assertEquals(View.VISIBLE, history.findViewById(R.id.history_empty).getVisibility());
        historyScreen.pause().stop().destroy();
        browserScreen.pause().stop().destroy();
    }

    /**
     * Counts every row of the history table, whatever its URL.
     */
    private static long count() {
        return DatabaseUtils.queryNumEntries(BrowserDatabase.getInstance().getCurrentDatabase(), "history");
    }
}
