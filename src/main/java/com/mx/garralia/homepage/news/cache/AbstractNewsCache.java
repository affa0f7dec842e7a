/*
 * Base for list-backed page sources that load a channel's news and then hand it out in pages.
 * load() creates or empties the item list, calls the loadData hook, and records and returns its
 * result. Subclasses override loadData to fill items and fetchPage to slice them; the defaults
 * load nothing and return no page.
 */
package com.mx.garralia.homepage.news.cache;

import com.mx.garralia.homepage.news.repository.LoadRequest;
import com.mx.brisarex.base.LogUtils;

import java.util.LinkedList;
import java.util.List;

public class AbstractNewsCache<T> implements NewsPageSource<T> {
    protected List<T> items;

    private boolean loaded = false;

    protected LoadRequest channel;

    protected void logMessage(String msg) {
        LogUtils.debug("HistoryCache", msg);
    }

    public AbstractNewsCache(LoadRequest channel) {
        this.channel = channel;
    }

    @Override
    public boolean load() {
        if (items == null) {
            items = new LinkedList<T>();
        } else {
            items.clear();
        }
        boolean result = loadData();
        loaded = result;
        return result;
    }

    protected boolean loadData() {
        return false;
    }

    @Override
    public List<T> fetchPage(LoadRequest loadRequest) {
        return null;
    }
}
