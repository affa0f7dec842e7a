/*
 * Paged news source: load() fills it, and fetchPage returns one page per request.
 */
package com.mx.garralia.homepage.news.cache;

import com.mx.garralia.homepage.news.repository.LoadRequest;

import java.util.List;

public interface NewsPageSource<T> {
    boolean load();

    List<T> fetchPage(LoadRequest loadRequest);
}
