package com.mx.garralia.homepage.newsinfo;

import static com.mx.garralia.main.HomeScreen.findText;
import static com.mx.garralia.main.HomeScreen.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;

import com.mx.garralia.R;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.main.HomeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The news strip on the home page: the first channel's page shows the cached articles with the
 * news server's list above them; scrolling to the end loads the older cached articles.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsFragmentTest {
    static final String CHANNEL = "推荐";

    @Test
    public void cachedThenServerListThenLoadMore() {
        // 25 cached articles, older than anything the server sends; 20 are shown at first.
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        long now = System.currentTimeMillis();
        for (int i = 1; i <= 25; i++) {
            ContentValues row = new ContentValues();
            row.put("news_id", "cached-" + i);
            row.put("news_channel_name", CHANNEL);
            row.put("news_title", "Cached " + i);
            row.put("news_src", "Archive");
            row.put("news_insert_time", now - 3600000L - i * 60000L);
            db.insert("news_content", null, row);
        }

        FragmentActivity activity = HomeScreen.start();
        NewsFragment page = page(activity, CHANNEL);
        RecyclerView list = (RecyclerView) page.getView().findViewById(R.id.list_view);
        waitFor("the server's articles", () -> findText(list, "City opens new riverside park") != null);
        int shown = list.getAdapter().getItemCount();

        list.scrollToPosition(shown - 2);
        waitFor("the last cached article", () -> findText(list, "Cached 20") != null);

        // Load more: the list settles at its end, and the five older cached articles follow.
        list.smoothScrollToPosition(shown - 1);
        waitFor("more articles", () -> list.getAdapter().getItemCount() > shown);
        assertEquals(shown + 5, list.getAdapter().getItemCount());
        list.scrollToPosition(shown + 3);
        waitFor("the older cached articles", () -> findText(list, "Cached 25") != null);
    }

    /** The news page of a channel, among the activity's fragments. */
    static NewsFragment page(FragmentActivity activity, String channel) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof NewsFragment && channel.equals(((NewsFragment) fragment).getNewsChannel())) {
                return (NewsFragment) fragment;
            }
        }
        throw new AssertionError("no news page for " + channel);
    }
}
