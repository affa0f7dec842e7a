/*
 * Serves channels and news for the overseas app variant. Fresh pages come from OverseasNewsApi,
 * bounded by the request's seq values, and are merged with the current items and saved. Cached
 * pages come from one SeqNewsCache per channel type, held in a NewsCacheMap built on first use.
 * Unlike the inland repository, fetchNewsOrCache tries the network first and reads the cache only
 * when that returns null.
 */
package com.mx.garralia.homepage.news.repository;

import com.mx.garralia.config.BrowserConfig;
import com.mx.garralia.homepage.news.cache.NewsCacheMap;
import com.mx.garralia.homepage.news.cache.NewsPageSource;
import com.mx.garralia.homepage.news.cache.SeqNewsCache;
import com.mx.garralia.homepage.news.channel.ChannelFlag;
import com.mx.garralia.homepage.news.channel.ChannelSyncer;
import com.mx.garralia.homepage.news.datamodel.ChannelItemModel;
import com.mx.garralia.homepage.news.datamodel.NewsItemModel;
import com.mx.garralia.homepage.news.overseas.OverseasNewsApi;
import com.mx.garralia.homepage.news.overseas.OverseasNewsItem;
import com.mx.garralia.homepage.news.overseas.OverseasNewsParser;
import com.mx.garralia.homepage.news.util.ChannelLoader;
import com.mx.garralia.homepage.news.util.NewsStoreHelper;
import com.mx.garralia.homepage.news.util.OverseasNewsConverter;
import com.mx.garralia.sync.SyncRecorder;
import com.mx.brisarex.event.EventCenter;

import java.util.List;

import org.json.JSONObject;

public class OverseasRepository implements NewsRepository {

    private static final String LOG_CAT = "OverseasRepo";

    /**
     * Keyed by channel type; null until getOrCreateCache first runs, so clearCache does nothing
     * before then.
     */
    NewsCacheMap cache;

    @Override
    public List<ChannelItemModel> getChannels(boolean cachedPrefer) {
        return ChannelLoader.loadChannels(cachedPrefer, BrowserConfig.language.toLowerCase(), BrowserConfig.region.toLowerCase(), false);
    }

    @Override
    public List<NewsItemModel> getCachedNews(LoadRequest loadRequest) {
        NewsPageSource cache = getOrCreateCache(loadRequest);
        return OverseasNewsConverter.convert(cache.fetchPage(loadRequest),
                false);
    }

    @Override
    public List<NewsItemModel> fetchLatestNews(LoadRequest params) {
        List<NewsItemModel> model = null;
        try {
            // The channel id is sent as a string together with both seq bounds, which may be
            // INVALID_SEQ, and the requested count.
            JSONObject requestResult = OverseasNewsApi.fetchNewsList(String.valueOf(params.channel.id),
                    params.minSeq, params.maxSeq, params.requestCount);
            List<OverseasNewsItem> result = OverseasNewsParser.parseNewsList(requestResult, params.channel.type);
            if (result != null) {
                model = OverseasNewsConverter.convert(result, true);
                // Merge, load-state update and save run in that order; the returned list is the
                // converted fresh items, not the merged list.
                List<NewsItemModel> mergedList = NewsStoreHelper.mergeNews(model, params.items);
                NewsStoreHelper.updateLoadState(params);
                NewsStoreHelper.saveOverseasNews(result, mergedList);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            model = null;
        }
        return model;
    }

    @Override
    public List<NewsItemModel> fetchNewsOrCache(LoadRequest params) {
        List<NewsItemModel> result = fetchLatestNews(params);

        // A null here covers both a failed fetch and a null parse, and either one falls back to
        // the channel's cached page.
        if (result == null) {
            NewsPageSource cache = getOrCreateCache(params);
            // Fallback items are converted with true, whereas getCachedNews converts the same
            // cache pages with false.
            result = OverseasNewsConverter.convert(cache.fetchPage(params), true);
        }
        return result;
    }

    @Override
    public void syncChannels() {
        JSONObject channelObj = OverseasNewsApi.fetchCategories();
        if (ChannelSyncer.isChannelMd5Changed(channelObj, false)) {
            boolean channelSyncResult = ChannelSyncer.syncChannels(OverseasNewsParser.parseChannels(channelObj),
                    BrowserConfig.language.toLowerCase(), BrowserConfig.region.toLowerCase());
            // The posted ChannelFlag carries the actual sync result, and the md5 is saved only
            // when it is true.
            EventCenter.getInstance().post(new ChannelFlag(channelSyncResult));
            if (channelSyncResult) {
                ChannelSyncer.saveChannelMd5(channelObj, false);
            }
        }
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
     * Throws IllegalStateException for a null request; the channel must be non-null for its type
     * key. A new SeqNewsCache is loaded before it is stored.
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
            memoryCache = new SeqNewsCache(historyParams);
            memoryCache.load();
            cache.putCache(historyParams.channel.type, memoryCache);
        }
        return memoryCache;
    }

}
