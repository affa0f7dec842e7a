/*
 * Process-wide entry point that forwards each NewsRepository call to a delegate chosen on first
 * use: InlandRepository when AppVariant.isInland() is true, otherwise OverseasRepository. Calls
 * run on the caller's thread except syncChannels, which is handed to TaskExecutor. release drops
 * the delegate after clearing its caches, so the next call builds a fresh repository with empty
 * caches.
 */
package com.mx.garralia.homepage.news.repository;

import com.mx.garralia.homepage.news.channel.ChannelManager;
import com.mx.garralia.homepage.news.datamodel.ChannelItemModel;
import com.mx.garralia.homepage.news.datamodel.NewsItemModel;
import com.mx.brisarex.async.TaskExecutor;
import com.mx.brisarex.util.AppVariant;

import java.util.List;

public class NewsRepositoryProxy implements NewsRepository {

    private static NewsRepositoryProxy instance;

    private NewsRepository delegate;

    private NewsRepositoryProxy () {

    }

    public static NewsRepositoryProxy getInstance() {
        if (instance == null) {
            instance = new NewsRepositoryProxy();
        }
        return instance;
    }

    /**
     * The variant is checked only when no delegate exists, so the choice holds until release.
     */
    private void ensureDelegate() {
        if (delegate == null) {
            if (AppVariant.isInland()) {
                delegate = new InlandRepository();
            } else {
                delegate = new OverseasRepository();
            }
        }
    }

    @Override
    public List<ChannelItemModel> getChannels(boolean cachedPrefer) {
        ensureDelegate();
        return delegate.getChannels(cachedPrefer);
    }

    @Override
    public List<NewsItemModel> getCachedNews(LoadRequest history) {
        ensureDelegate();
        return delegate.getCachedNews(history);
    }

    @Override
    public List<NewsItemModel> fetchLatestNews(LoadRequest params) {
        ensureDelegate();
        return delegate.fetchLatestNews(params);
    }

    @Override
    public List<NewsItemModel> fetchNewsOrCache(LoadRequest params) {
        ensureDelegate();
        return delegate.fetchNewsOrCache(params);
    }

    @Override
    public void syncChannels() {
        ensureDelegate();
        // The delegate is captured in a local so the background task keeps using it even if
        // release nulls the field before the task runs.
        final NewsRepository target = delegate;
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                target.syncChannels();
            }
        });
    }

    @Override
    public void clearCache(boolean clearAll, String channelType) {
        ensureDelegate();
        delegate.clearCache(clearAll, channelType);
    }

    /**
     * clearCache calls ensureDelegate first, so if no delegate exists one is created here only to
     * be dropped.
     */
    public void release() {
        clearCache(true, null);
        ChannelManager.getInstance().reset();
        delegate = null;
    }
}
