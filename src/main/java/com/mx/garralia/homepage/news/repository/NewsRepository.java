/*
 * Operations every news source offers for channel lists, cached or fresh news pages, channel sync
 * and cache clearing.
 */
package com.mx.garralia.homepage.news.repository;

import com.mx.garralia.homepage.news.datamodel.ChannelItemModel;
import com.mx.garralia.homepage.news.datamodel.NewsItemModel;

import java.util.List;

public interface NewsRepository {

    List<ChannelItemModel> getChannels(boolean cachePrefer);

    List<NewsItemModel> getCachedNews(LoadRequest history);

    List<NewsItemModel> fetchLatestNews(LoadRequest params);

    /**
     * Implementations differ: the inland one reads only its cache, while the overseas one tries
     * the network first.
     */
    List<NewsItemModel> fetchNewsOrCache(LoadRequest params);

    void syncChannels();

    void clearCache(boolean clearAll, String channelType);

}
