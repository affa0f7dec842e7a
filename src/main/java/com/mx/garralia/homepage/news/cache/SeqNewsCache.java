/*
 * Pages like InsertTimeNewsCache, but reads NewsItem rows from NewsDao ordered by news_seq,
 * highest first.
 */
package com.mx.garralia.homepage.news.cache;

import com.mx.garralia.homepage.news.db.NewsDao;
import com.mx.garralia.homepage.news.entity.NewsItem;
import com.mx.garralia.homepage.news.repository.LoadRequest;

import java.util.List;

public class SeqNewsCache extends AbstractNewsCache<NewsItem> {
    /**
     * Start of the next page. It only grows, and load() does not reset it.
     */
    private int offset = 0;

    public SeqNewsCache(LoadRequest request) {
        super(request);
    }

    @Override
    protected boolean loadData() {
        if(channel!= null){
            items = NewsDao.query("news_channel_name = ?", new String[]{channel.channel.name},
                    "news_seq desc", null);
            return items != null;
        }
        return false;
    }

    @Override
    public List<NewsItem> fetchPage(LoadRequest req) {
        if (items != null) {
            int listSize = items.size();
            int historyLeftSize = listSize - offset;
            if (historyLeftSize > 0) {
                // req must not be null once items is loaded, because its requestCount is read
                // here. A count of 0 or less ends in the log branch and returns null.
                if (historyLeftSize > req.requestCount) {
                    historyLeftSize = req.requestCount;
                }
                if(historyLeftSize > 0 && historyLeftSize <= listSize) {
                    // For example, with 7 items, offset 5 and requestCount 10, only 2 remain, so
                    // this returns items 5–7 and offset becomes 7.
                    int endPos = offset + historyLeftSize;
                    int startPos = offset;
                    offset += historyLeftSize;
                    logMessage("startPos=" + startPos + " endPos=" + endPos);
                    List<NewsItem> subList = items.subList(startPos, endPos);
                    for (int i = 0; i < subList.size(); i++) {
                    	logMessage("sub list title = " + subList.get(i).title);
                    }
                    return items.subList(startPos, endPos);
                } else {
                    logMessage("history left size is null");
                }
            }
        }
        return null;
    }
}
