/*
 * Holds page sources by string key and creates its HashMap on the first putCache. Until then
 * getCache returns null, and removeCache and clearCache do nothing. Putting under an existing key
 * replaces the earlier source.
 */
package com.mx.garralia.homepage.news.cache;

import java.util.HashMap;
import java.util.Map;

public class NewsCacheMap {
    private Map<String, NewsPageSource> cacheMap;

    public void putCache(String key, NewsPageSource pageSource) {
        prepareMapper();
        cacheMap.put(key, pageSource);
    }

    public void clearCache() {
        if (cacheMap != null) {
            cacheMap.clear();
        }
    }

    public void removeCache(String key) {
        if (cacheMap != null) {
            cacheMap.remove(key);
        }
    }

    public NewsPageSource getCache(String key) {
        return cacheMap != null ? cacheMap.get(key) : null;
    }

    private void prepareMapper() {
        if (cacheMap == null) {
            cacheMap = new HashMap<>();
        }
    }
}
