/*
 * Serves one news article to page script in a WebView through methods marked @JavascriptInterface.
 * The getters read fields of the item passed to setNews, so setNews must come before the page
 * calls them. onClick turns the JSON string for a tapped related article into a partial news item
 * and hands it to the listener. openImageBrowser opens a gallery over the article's image URLs,
 * with the tapped image selected.
 */
package com.mx.garralia.homepage.newsinfo;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.mx.garralia.R;
import com.mx.garralia.homepage.newsinfo.bean.DetailNewsItem;
import com.mx.garralia.widget.imagegallery.ImageGalleryHelper;
import com.mx.garralia.widget.imagegallery.ImageGalleryInfo;
import com.mx.garralia.widget.imagegallery.MxGalleryDialogFragment;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONObject;

// 前端用来调用函数的
public class JsObjRssReader {
    private static final String TAG = "JsObjRssReader";

    private DetailNewsItem mNews;
    /**
     * Weak, so this bridge does not keep the listener alive; once the listener is collected,
     * clicks are ignored.
     */
    private WeakReference<RelativeNewsClickListener> mRelativeNewsClickListener;

    public void setNews(DetailNewsItem news) {
        mNews = news;
    }

    public void setRelativeNewsClickListener(RelativeNewsClickListener listener) {
        mRelativeNewsClickListener = new WeakReference<>(listener);
    }

    @JavascriptInterface
    public String getObjectName() {
        return "rssRead";
    }

    @JavascriptInterface
    public String getAuthor() {
        return "";
    }

    @JavascriptInterface
    public String getContent() {
        return mNews.content;
    }

    @JavascriptInterface
    public String getTitle() {
        return mNews.title;
    }

    @JavascriptInterface
    public String getTime() {
        return mNews.time;
    }

    @JavascriptInterface
    public String getSource() {
        return mNews.src;
    }

    @JavascriptInterface
    public String getRelatedNewsData() {
        Logger.logDebug("nice-work", mNews.relativeContent);
        return mNews.relativeContent;
    }

    @JavascriptInterface
    public void onClick(String jsonStr) {
        Logger.logDebug("nice-work", jsonStr);
        // Copied to a local so the null check and get both use one reference, even if
        // setRelativeNewsClickListener runs on another thread in the meantime.
        WeakReference<RelativeNewsClickListener> listenerRef = mRelativeNewsClickListener;
        RelativeNewsClickListener listener = null == listenerRef ? null : listenerRef.get();
        if (null == listener) {
            return;
        }

        // Null when the string is not valid JSON, and the listener then receives that null.
        DetailNewsItem news = markUpNewsItem(jsonStr);
        listener.onNewsClick(news);
    }

    private DetailNewsItem markUpNewsItem(String jsonStr) {
        DetailNewsItem newsItem = new DetailNewsItem();
        try {
            JSONObject jSON = new JSONObject(jsonStr);
            // optString returns an empty string for a missing key, so only malformed JSON makes
            // this method return null.
            newsItem.itemId = jSON.optString("item_id");
            newsItem.time = jSON.optString("time");
            newsItem.src = jSON.optString("src");
            newsItem.title = jSON.optString("title");
        } catch (Exception e) {
            newsItem = null;
        }

        return newsItem;
    }

    @JavascriptInterface
    public String getCorrelationHeader() {
        return AppContext.getString(R.string.news_related_title);
    }

    @JavascriptInterface
    public void loadImage(String url, boolean displayPic, String callbackFun) {
    }

    @JavascriptInterface
    public void openImageBrowser(String url) {
        Logger.logDebug(TAG, "openImageBrowser url:" + url + ",thread=" + Thread.currentThread().getName());
        // The gallery is built from every stored image URL, not just the tapped one.
        MxGalleryDialogFragment.showGallery(generateInfoList(url), true, "news_gallery");
    }

    private ArrayList<ImageGalleryInfo> generateInfoList(String curImg) {
        ArrayList<ImageGalleryInfo> list = new ArrayList<ImageGalleryInfo>();
        // Without an article or an image list, the gallery gets an empty list.
        if (mNews != null && mNews.mImgUrlList != null) {
            LinkedList<String> imgList = mNews.mImgUrlList;
            for (int i = 0; i < imgList.size(); i++) {
                ImageGalleryInfo imageGalleryInfo = new ImageGalleryInfo();
                imageGalleryInfo.index = i;
                imageGalleryInfo.remote = true;
                imageGalleryInfo.localPath = ImageGalleryHelper.resolveImage(imgList.get(i));
                // Titles are numbered from 1, while index starts at 0.
                imageGalleryInfo.title = "title" + (i + 1);
                // Marks the entry whose URL matches the tapped one; TextUtils.equals also treats
                // two nulls as equal.
                imageGalleryInfo.selected = TextUtils.equals(curImg, imgList.get(i));
                imageGalleryInfo.url = imgList.get(i);
                list.add(imageGalleryInfo);
            }
        }

        return list;
    }

    public interface RelativeNewsClickListener {
        void onNewsClick(DetailNewsItem newsItem);
    }
}
