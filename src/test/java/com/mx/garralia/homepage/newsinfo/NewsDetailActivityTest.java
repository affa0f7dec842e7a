/*
 * Opens NewsDetailActivity in two ways and checks what its NewsWebView exposes. The first test
 * starts the home screen, waits for the news list of NewsFragmentTest's channel to show an
 * article, taps its row and builds the detail activity from the recorded intent. It then polls the
 * JsObjRssReader registered as "rssRead" for the article's content, title, source and related
 * articles, and checks the asset page loaded. The second test builds the activity from a
 * DetailNewsItem with an empty time and checks which URLs the WebViewClient keeps and which it
 * sends to MxBrowserActivity.
 */
package com.mx.garralia.homepage.newsinfo;

import static com.mx.garralia.main.HomeScreen.find;
import static com.mx.garralia.main.HomeScreen.findText;
import static com.mx.garralia.main.HomeScreen.idle;
import static com.mx.garralia.main.HomeScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.homepage.newsinfo.bean.DetailNewsItem;
import com.mx.garralia.main.HomeScreen;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Reading an article: a tap on a row of the news strip opens NewsDetailActivity, whose page reads
 * the article the news server sent, and its related articles, through the "rssRead" object.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsDetailActivityTest {

    @Test
    public void tappedArticleShownThroughRssRead() {
        FragmentActivity home = HomeScreen.start();
        NewsFragment page = NewsFragmentTest.page(home, NewsFragmentTest.CHANNEL);
        RecyclerView list = (RecyclerView) page.getView().findViewById(R.id.list_view);
        waitFor("the articles", () -> findText(list, "City opens new riverside park") != null);
        View row = findText(list, "City opens new riverside park");
        // The found text view is nested inside the row, so parents are climbed up to the
        // RecyclerView's direct child, which takes the click.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        row.performClick();
        idle();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), next.getComponent().getClassName());

        NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, next).setup().get();
        NewsWebView web = find(detail.getWindow().getDecorView(), NewsWebView.class).get(0);
        // The interface object is fetched from the WebView shadow under the name the page script
        // uses.
        JsObjRssReader rssRead = (JsObjRssReader) shadowOf(web).getJavascriptInterface("rssRead");
        // The page reads the object once the article has come; until then it holds none.
        waitFor("the article text", () -> String.valueOf(read(rssRead::getContent))
                .contains("first paragraph of the story"));
        assertEquals("City opens new riverside park", rssRead.getTitle());
        assertEquals("City Post", rssRead.getSource());
        waitFor("the related articles", () -> rssRead.getRelatedNewsData() != null
                && rssRead.getRelatedNewsData().contains("Night trains return to the coast line"));
        // The detail page must be the local rss_read.html asset.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("file:///android_asset/rss_read.html"));
    }

    @Test
    public void articleWithoutTimeOpensAndItsLinksOpenInTheBrowser() {
        DetailNewsItem item = new DetailNewsItem();
        item.title = "City opens new riverside park";
        item.url = "http://news.example/park";
        // An empty time is the case under test, and the activity must still open with it.
        item.time = "";
        Intent open = new Intent(RuntimeEnvironment.getApplication(), NewsDetailActivity.class).putExtra("news_detail_data", item);
        NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, open).setup().get();
        NewsWebView web = find(detail.getWindow().getDecorView(), NewsWebView.class).get(0);
        // false keeps the local asset page inside the view. true for the outside link means the
        // client handles it itself, here by starting MxBrowserActivity with the URL in the url
        // extra.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/rss_read.html"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://other.example/story"));
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(MxBrowserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://other.example/story", next.getStringExtra("url"));
    }

    /**
     * Runs a getter that may throw and turns any exception into null. The caller's String.valueOf
     * then turns null into "null", so the wait keeps polling.
     */
    private static String read(Callable<String> getter) {
        try {
            return getter.call();
        } catch (Exception e) {
            return null;
        }
    }
}
