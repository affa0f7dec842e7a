/*
 * Serves one channel's stored inland news, newest insert time first, in consecutive pages.
 * loadData queries InlandNewsDao by channel name and replaces the item list. fetchPage then walks
 * that list with an offset that only grows, so each call returns the next slice.
 */
package com.mx.garralia.homepage.news.cache;

import com.mx.garralia.homepage.news.db.InlandNewsDao;
import com.mx.garralia.homepage.news.inlandnews.InlandNewsItem;
import com.mx.garralia.homepage.news.repository.LoadRequest;

import java.util.List;

/**
 * Get news record from database order by news insert desc
 *
 */
public class InsertTimeNewsCache extends AbstractNewsCache<InlandNewsItem> {

    /**
     * Start of the next page. Neither this class nor load() ever resets it, so after a reload
     * paging continues from this position.
     */
    private int offset = 0;

    public InsertTimeNewsCache(LoadRequest request) {
        super(request);
    }

    @Override
    protected boolean loadData() {
        if (channel != null) {
            items = InlandNewsDao.query("news_channel_name = ?", new String[]{channel.channel.name},
                    "news_insert_time desc", null);
            return items != null;
        }
        return false;
    }

    @Override
    public List<InlandNewsItem> fetchPage(LoadRequest req) {
        if (items != null && req != null) {
            int listSize = items.size();
            // With 25 items and requestCount 10, three calls return slices 0–10, 10–20 and 20–25,
            // and a fourth call finds 0 left and returns null. A requestCount of 0 or less reaches
            // the log branch and returns null without moving the offset.
            int historyLeftSize = listSize - offset;
            if (historyLeftSize > 0) {
                if (historyLeftSize > req.requestCount) {
                    historyLeftSize = req.requestCount;
                }
                if (historyLeftSize > 0 && historyLeftSize <= listSize) {
                    int endPos = offset + historyLeftSize;
                    int startPos = offset;
                    offset += historyLeftSize;
                    logMessage("startPos=" + startPos + " endPos=" + endPos);
                    List<InlandNewsItem> subList = items.subList(startPos, endPos);
                    for (int i = 0; i < subList.size(); i++) {
                        logMessage("sub list title = " + subList.get(i).title);
                    }
                    // Returns a subList view backed by items, so changes to that list show through
                    // it.
                    return items.subList(startPos, endPos);
                } else {
                    logMessage("history left size is null");
                }
            }
        }
        return null;
    }
}
