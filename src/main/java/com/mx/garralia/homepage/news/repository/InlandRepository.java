/*
 * Serves channels and news for the inland app variant. Fresh news comes from BaiduNewsApi, is
 * parsed and converted, then merged with the request's current items and saved. Cached pages come
 * from one InsertTimeNewsCache per channel type, held in a NewsCacheMap that is built on first
 * use. getCachedNews and fetchNewsOrCache both read only that cache and never go to the network.
 */
package com.mx.garralia.homepage.news.repository;

import com.mx.garralia.config.BrowserConfig;
import com.mx.garralia.homepage.news.baidu.BaiduNewsApi;
import com.mx.garralia.homepage.news.cache.InsertTimeNewsCache;
import com.mx.garralia.homepage.news.cache.NewsCacheMap;
import com.mx.garralia.homepage.news.cache.NewsPageSource;
import com.mx.garralia.homepage.news.channel.ChannelFlag;
import com.mx.garralia.homepage.news.channel.ChannelSyncer;
import com.mx.garralia.homepage.news.datamodel.ChannelItemModel;
import com.mx.garralia.homepage.news.datamodel.NewsItemModel;
import com.mx.garralia.homepage.news.inlandnews.InlandNewsItem;
import com.mx.garralia.homepage.news.inlandnews.InlandNewsParser;
import com.mx.garralia.homepage.news.util.ChannelLoader;
import com.mx.garralia.homepage.news.util.InlandNewsConverter;
import com.mx.garralia.homepage.news.util.NewsStoreHelper;
import com.mx.garralia.sync.SyncRecorder;
import com.mx.brisarex.event.EventCenter;

import java.util.List;

import org.json.JSONObject;

public class InlandRepository implements NewsRepository {

    private static final String LOG_CAT = "InlandRepo";

    /**
     * Keyed by channel type; stays null until getOrCreateCache first runs, so clearCache does
     * nothing before then.
     */
    NewsCacheMap cache;

    public InlandRepository () {
    }

    @Override
    public List<ChannelItemModel> getChannels(boolean cachedPrefer) {
        // Passes true as the last argument where OverseasRepository passes false.
        return ChannelLoader.loadChannels(cachedPrefer, BrowserConfig.language.toLowerCase(), BrowserConfig.region.toLowerCase(), true);
    }

    @Override
    public List<NewsItemModel> getCachedNews(LoadRequest loadRequest) {
        NewsPageSource cache = getOrCreateCache(loadRequest);
        return InlandNewsConverter.fromCache(cache.fetchPage(loadRequest),
                false);
    }

    @Override
    public List<NewsItemModel> fetchLatestNews(LoadRequest params) {
        List<NewsItemModel> model = null;
        try {
            JSONObject newsObj = BaiduNewsApi.fetchNewsList(params.channel, params.requestCount, 1);
            if (newsObj != null) {
                List<InlandNewsItem> inlandNewsItemList = InlandNewsParser.parseNewsList(newsObj);
                if (inlandNewsItemList != null) {
                    model = InlandNewsConverter.fromInlandItems(inlandNewsItemList, true);
                    // Steps run in order merge, update load state, then save; the method returns
                    // the converted fresh items, not the merged list.
                    List<NewsItemModel> mergedList = NewsStoreHelper.mergeNews(model, params.items);
                    NewsStoreHelper.updateLoadState(params);
                    NewsStoreHelper.saveInlandNews(inlandNewsItemList, mergedList, params.channel.type);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            model = null;
        }
        return model;
    }

    @Override
    public List<NewsItemModel> fetchNewsOrCache(LoadRequest loadRequest) {
        NewsPageSource cache = getOrCreateCache(loadRequest);
        return InlandNewsConverter.fromCache(cache.fetchPage(loadRequest), false);
    }

    @Override
    public void syncChannels() {
        JSONObject channelInfo = ChannelSyncer.fetchCategories();
        // Channels are re-synced only when the md5 check reports a change; the md5 is saved only
        // on success, so a failed sync is retried on the next call.
        if (ChannelSyncer.isChannelMd5Changed(channelInfo, true)) {
            boolean channelSyncResult = ChannelSyncer.syncChannels(ChannelSyncer.parseChannels(channelInfo),
                    BrowserConfig.language.toLowerCase(), BrowserConfig.region.toLowerCase());
            // Posts a ChannelFlag carrying true whether or not the sync succeeded.
            EventCenter.getInstance().post(new ChannelFlag(true));
            if (channelSyncResult) {
                ChannelSyncer.saveChannelMd5(channelInfo, true);
            }
        }
        // Recorded on every call, including when nothing changed.
        SyncRecorder.getInstance().recordSync("news_channel_sync");
    }

    @Override
    public void clearCache(boolean clearAll, String channelType) {
        if (cache != null) {
            if (clearAll) {
                cache.clearCache();
            } else {
                cache.removeCache(channelType);
            }
        }
    }

    /**
     * Throws IllegalStateException for a null request; the request's channel must also be
     * non-null, since its type is the cache key. A new cache is loaded before it is stored and
     * returned.
     */
    private NewsPageSource getOrCreateCache(LoadRequest historyParams) {
        if (historyParams == null) {
            throw new IllegalStateException("history cache params can not be null");
        }

        if (cache == null) {
            cache = new NewsCacheMap();
        }
        NewsPageSource memoryCache = cache.getCache(historyParams.channel.type);
        if (memoryCache == null) {
            memoryCache = new InsertTimeNewsCache(historyParams);
            memoryCache.load();
            cache.putCache(historyParams.channel.type, memoryCache);
        }
        return memoryCache;
    }
}
