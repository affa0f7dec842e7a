/*
 * Hands out a channel's stored news history in slices of mFetchNumOnce items, 10 by default. The
 * first useful call loads the history from NewsDataHelper, drops items already in the caller's
 * list, caches the rest and resets the cursor. Later calls return the next slice and advance
 * mCursor. Once a non-null list is cached it is not reloaded, while a null result is retried on
 * the next call.
 */
package com.mx.garralia.homepage.newsinfo;

import android.text.TextUtils;

import com.mx.garralia.homepage.newsinfo.bean.NewsDataHelper;
import com.mx.garralia.homepage.newsinfo.bean.NewsItem;
import com.mx.brisarex.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class NewsHistoryFetcher {

    private static final String LOGCAT = "NewsHistoryFetcher";

    private List<NewsItem> mNewsItemList;
    private int mCursor = 0;
    private int mFetchNumOnce = 10;

    /**
     * Takes effect from the next slice. A value of 0 makes fetchNewsItemList return null.
     */
    public void setFetchNumOnce(int num) {
        mFetchNumOnce = num;
    }

    /**
     * Returns null for an empty channel, and null when none of the stored history is new to the
     * caller's list.
     */
    private List<NewsItem> getNewsHistory(List<NewsItem> list, String newsChannel, NewsItem item) {
        List<NewsItem> fullList = null;
        if (!TextUtils.isEmpty(newsChannel)) {
            // 先按分类获取News
            List<NewsItem> historyNews = NewsDataHelper.getInstance().getNewsListByCategory(
                    newsChannel, item);

            // 返回没有在 list 中出现的News
            if (list != null) {
                historyNews = getNoRedundantList(list, historyNews);
            }
            fullList = historyNews;
        }
        return fullList;
    }

    /**
     * Keeps the items of newList that are not in sublist, preserving their order; returns null
     * instead of an empty list.
     */
    private List<NewsItem> getNoRedundantList(List<NewsItem> sublist, List<NewsItem> newList) {
        List<NewsItem> noRedundantList = null;
        if (newList != null && sublist != null && sublist.size() > 0) {
            List<NewsItem> tempList = new ArrayList<NewsItem>();
            for (int i = 0; i < newList.size(); i++) {
                if (!contains(sublist, newList.get(i))) {
                    tempList.add(newList.get(i));
                }
            }
            if (tempList.size() > 0) {
                noRedundantList = tempList;
            }
        }
        return noRedundantList;
    }

    /**
     * Uses List.contains, so a match depends on NewsItem.equals.
     */
    private boolean contains(List<NewsItem> sublist, NewsItem item) {
        if (sublist == null || item == null) {
            return false;
        }
        return sublist.contains(item);
    }

    /**
     * Returns a subList view of the cache, or null when the channel is empty, the history is null
     * or every item has been handed out. With 25 cached items and 10 per call, the slices are
     * 0-10, 10-20 and 20-25, then null.
     */
    public List<NewsItem> fetchNewsItemList(List<NewsItem> itemList, String newsChannel, NewsItem item) {
        List<NewsItem> result = null;
        if (TextUtils.isEmpty(newsChannel))
            return null;
        if (mNewsItemList == null) {
            mNewsItemList = getNewsHistory(itemList, newsChannel, item);
            mCursor = 0;
        }
        if (mNewsItemList != null && mNewsItemList.size() > 0) {

            // mCursor is the index of the next item to hand out. With 25 items and mCursor 10,
            // restNum is 25 - 10 = 15.
            int restNum = mNewsItemList.size() - mCursor;
            if (restNum > 0) {
                // 本次需要往adapter数据集中添加的item数量
                int delta = 0;
                // delta is min(restNum, mFetchNumOnce). For example, 15 left with 10 per call
                // gives 10, and 5 left gives 5.
                if (restNum > mFetchNumOnce) {
                    delta = mFetchNumOnce;
                } else {
                    delta = restNum;
                }

                if (delta > 0) {
                    // 定义子集的开始位置和结束位置
                    int endPos = mCursor + delta;
                    int startPos = mCursor;
                    // mCursor 移到本次子集的结束位置
                    mCursor = mCursor + delta;
                    log("startPos=" + startPos + " endPos=" + endPos);

                    List<NewsItem> subList = mNewsItemList.subList(startPos, endPos);
                    for (int i = 0; i < subList.size(); i++) {
                    }
                    // The view is backed by mNewsItemList, which this class never changes after
                    // caching.
                    result = mNewsItemList.subList(startPos, endPos);
                }
            }
        }
        return result;
    }

    private void log(String msg) {
        Logger.logDebug("NewsDataHelper", msg);
    }
}
