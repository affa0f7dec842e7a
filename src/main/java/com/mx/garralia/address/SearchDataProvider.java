/*
 * Builds a sectioned suggestion list from five providers, one per SuggestionType, and caches their
 * results per query string. loadAll fills the RECOMMEND view (hot words and recent history) in the
 * background. search, driven by the Filter, fills the visit, application and suggestion caches for
 * a query and announces updates with DataChangedEvent. The row methods (getCount, getItemType,
 * getItem, getPosition, isLastItem) read only these caches to lay out rows. RECOMMEND has an
 * optional hot-word row, a history header and the history items. SEARCH has an optional suggestion
 * row, one header shared by applications and visits, then the application items and the visit
 * items. The shown writes to the plain HashMaps are posted to the main handler, while
 * suggestionCache and applicationCache are synchronized because worker threads write them.
 */
package com.mx.garralia.address;

import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Filter;
import android.widget.Filterable;

import com.mx.garralia.address.AddressEvents.DataChangedEvent;
import com.mx.garralia.address.MxSearchPageDialog.SearchMode;
import com.mx.garralia.address.error.SuggestionException;
import com.mx.garralia.address.model.Suggestion;
import com.mx.garralia.address.suggest.SuggestionProvider;
import com.mx.garralia.intent.BrowserNavigator;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.worker.BackgroundExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchDataProvider implements Filterable {
    public static final int MAX_SUGGESTIONS = 20;
    private static final String TAG = "SearchDataProvider";

    /**
     * Indexed by SuggestionType ordinal, so each type maps to the single provider registered in
     * initProviders.
     */
    private SparseArray<SuggestionProvider> providers;

    /**
     * Used in the shown code only under KEY_RECENTLY_SUGGESTIN, holding the recent search history
     * for RECOMMEND mode.
     */
    private Map<String, List<Suggestion>> historyCache;

    /**
     * Holds the hot-word list under KEY_RECENTLY_SUGGESTIN; hasRecent needs at least four entries
     * before the hot-word row counts.
     */
    private Map<String, List<Suggestion>> hotWordCache;

    /**
     * Keyed by query. A key is stored even for a null result, so that query is not requested again
     * until clearCache(SUGGESTION).
     */
    private Map<String, List<Suggestion>> suggestionCache;

    /**
     * Keyed by query and written from search through a main-handler post.
     */
    private Map<String, List<Suggestion>> visitCache;

    /**
     * Keyed by query like suggestionCache, and written on the thread that calls search.
     */
    private Map<String, List<Suggestion>> applicationCache;

    /**
     * The single key used in historyCache and hotWordCache.
     */
    static final String KEY_RECENTLY_SUGGESTIN = "recently";


    public SearchDataProvider() {
        initProviders();
    }

    private void initProviders() {
        providers = new SparseArray<SuggestionProvider>();

        HistorySuggestionProvider sp = new HistorySuggestionProvider();
        providers.append(SuggestionType.SEARCH_HISTORY.ordinal(), sp);

        HotWordSuggestionProvider hotWordSp = new HotWordSuggestionProvider();
        providers.append(SuggestionType.HOT_WORD.ordinal(), hotWordSp);

        SearchSuggestionProvider suggestionProvider = new SearchSuggestionProvider();
        providers.append(SuggestionType.SUGGESTION.ordinal(), suggestionProvider);

        VisitHistorySuggestionProvider vsp = new VisitHistorySuggestionProvider();
        providers.append(SuggestionType.VISIT_HISTORY.ordinal(), vsp);

        AppSuggestionProvider asp = new AppSuggestionProvider();
        providers.append(SuggestionType.APPLICATION.ordinal(), asp);

        historyCache = new HashMap<String, List<Suggestion>>();
        hotWordCache = new HashMap<String, List<Suggestion>>();
        // Only the two maps written off the main thread get synchronized wrappers; the other three
        // are written through main-handler posts.
        suggestionCache = Collections.synchronizedMap(new HashMap<String, List<Suggestion>>());
        visitCache = new HashMap<String,List<Suggestion>>();
        applicationCache = Collections.synchronizedMap(new HashMap<String,List<Suggestion>>(10));
    }

    public void loadAll() {
        // History and hot words load in two parallel background tasks. Each hands its list to the
        // main thread, stores it and posts DataChangedEvent. An exception in either task is
        // printed and leaves that cache unchanged.
        BackgroundExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                try {
                    final List<Suggestion> list = providers.get(SuggestionType.SEARCH_HISTORY.ordinal()).getSuggestions(null);
                    Logger.logInfo("test_history", "put size : " + list.size());
                    AppContext.getMainHandler().post(new Runnable() {

                        @Override
                        public void run() {
                            // Storing from the main handler keeps writes to this plain HashMap off
                            // the worker thread.
                            historyCache.put(KEY_RECENTLY_SUGGESTIN, list);
                            MxBusProvider.getInstance().post(new AddressEvents.DataChangedEvent());
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        BackgroundExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                try {
                    final List<Suggestion> list = providers.get(SuggestionType.HOT_WORD.ordinal()).getSuggestions(null);
                    AppContext.getMainHandler().post(new Runnable() {

                        @Override
                        public void run() {
                            // A null list from the hot-word provider is stored as is and makes
                            // hasRecent return false.
                            hotWordCache.put(KEY_RECENTLY_SUGGESTIN, list);
                            MxBusProvider.getInstance().post(new AddressEvents.DataChangedEvent());
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

    @Override
    public Filter getFilter() {
        // The filter shares this instance's caches, and its performFiltering calls search on the
        // filter's worker thread.
        return filter;

    }

    /**
     * Returns only the visit-history matches, synchronously. Applications load on this thread and
     * suggestions on a background thread, and each posts a DataChangedEvent tagged with the query.
     * An empty or null query returns an empty list and loads nothing.
     */
    public List<Suggestion> search(final String query) {
        List<Suggestion> result = new ArrayList<Suggestion>();
        if (!TextUtils.isEmpty(query)) {
            try {
                final List<Suggestion> list = providers.get(SuggestionType.VISIT_HISTORY.ordinal()).getSuggestions(query);
                Logger.logInfo("test_history", "put size : " + result.size());
                // visitCache changes only when this post runs, so getCount and getItem may lag
                // behind the returned list until then.
                AppContext.getMainHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        visitCache.remove(query);
                        visitCache.put(query, list);
                    }
                });

                if (list != null && list.size() > 0) {
                    result.addAll(list);
                }
            } catch (SuggestionException e) {
                e.printStackTrace();
            }

            loadApplications(query);
            loadSuggestions(query);
        }
        return result;
    }

    /**
     * Runs on BackgroundExecutor. A query already in suggestionCache is not fetched again, but the
     * event is still posted so listeners reread the cache.
     */
    private void loadSuggestions(final String query) {
        BackgroundExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                try {
                    if (!suggestionCache.containsKey(query)) {
                        List<Suggestion> list = providers.get(SuggestionType.SUGGESTION.ordinal()).getSuggestions(query);
                        suggestionCache.put(query, list);
                    }

                } catch (SuggestionException e) {
                    e.printStackTrace();
                }

                DataChangedEvent event = new DataChangedEvent();
                event.query = query;
                BrowserNavigator.postEventOnUi(event);
            }
        });

    }

    /**
     * Runs on the caller's thread, which is the filtering thread when reached through the Filter.
     * As with suggestions, a cached query is reused and the event is posted either way.
     */
    private void loadApplications(final String query) {
        try {
            if (!applicationCache.containsKey(query)) {
                List<Suggestion> list = providers.get(SuggestionType.APPLICATION.ordinal()).getSuggestions(query);
                applicationCache.put(query, list);
            }
        } catch (SuggestionException e) {
            e.printStackTrace();
        }

        DataChangedEvent event = new DataChangedEvent();
        event.query = query;
        BrowserNavigator.postEventOnUi(event);
    }

    /**
     * Fewer than four hot words, a null list or a missing entry all mean no recent row; for
     * example, three hot words hide it.
     */
    public boolean hasRecent() {
        return hotWordCache.get(KEY_RECENTLY_SUGGESTIN) != null && hotWordCache.get(KEY_RECENTLY_SUGGESTIN).size() >= 4;
    }

    public List<Suggestion> getRecent() {
        return hasRecent() ? hotWordCache.get(KEY_RECENTLY_SUGGESTIN) : null;
    }

    public List<Suggestion> getSuggestions(String query) {
        return hasSuggestions(query) ? suggestionCache.get(query) : null;
    }

    /**
     * Zero both for an unknown query and for a query cached with a null result.
     */
    public int getApplicationCount(String query) {
        List<Suggestion> list = applicationCache.get(query);
        return list != null ? list.size() : 0;
    }

    public boolean hasHistory(String query) {
        List<Suggestion> list = historyCache.get(query);
        return list != null && list.size() > 0;
    }

    public boolean hasSuggestions(String query) {
        List<Suggestion> list = suggestionCache.get(query);
        return list != null && list.size() > 0;
    }

    public boolean hasVisit(String query) {
        List<Suggestion> list = visitCache.get(query);
        return list != null && list.size() > 0;
    }

    public boolean hasApplications(String query) {
        List<Suggestion> list = applicationCache.get(query);
        return list != null && list.size() > 0;
    }

    /**
     * Maps a row position to a cached suggestion; header rows and the hot-word row map to null.
     * For example, a suggestion row, 3 apps and 2 visits give a header count of 2. Positions 2..4
     * are apps 0..2, and after headerCount grows to 5, positions 5..6 are visits 0..1.
     */
    public Suggestion getItem(SearchMode mode, int position, String query) {
        int headerCount = getHeaderCount(mode, query);
        if (mode == SearchMode.RECOMMEND) {
            List<Suggestion> list = historyCache.get(KEY_RECENTLY_SUGGESTIN);
            if (list != null && list.size() > 0) {
                // Positions before the history items are the hot-word row and the history header.
                if (position < headerCount) {
                    return null;
                }
                return list.get(position - headerCount);
            }
        } else if (mode == SearchMode.SEARCH) {
            List<Suggestion> list = applicationCache.get(query);
            if (list != null && list.size() > 0) {
                int appListSize = list.size();
                if (position >= headerCount &&
                        position < headerCount + appListSize) {
                    return list.get(position - headerCount);
                }
                // Moves the offset past the applications so visit indices start at zero.
                headerCount += appListSize;
            }

            list = visitCache.get(query);
            if (list != null && list.size() > 0) {
                int listSize = list.size();

                if (position >= headerCount && position < headerCount + listSize) {
                    return list.get(position - headerCount);
                }
            }
        }
        return null;
    }

    /**
     * In SEARCH mode only the visit list is searched, and the header count plus the application
     * count is added. A missing suggestion yields that offset - 1 because indexOf returns -1.
     */
    public int getPosition(SearchMode mode, String query, Suggestion suggestion) {
        // Uses the same offset as getItem, the history index plus the rows above it; a suggestion
        // not in the list gives headerCount - 1.
        if (mode == SearchMode.RECOMMEND) {
            List<Suggestion> list = historyCache.get(KEY_RECENTLY_SUGGESTIN);
            if (list != null) {
                int headerCount = getHeaderCount(mode, query);
                return list.indexOf(suggestion) + headerCount;
            }
        } else if (mode == SearchMode.SEARCH) {
            List<Suggestion> list = visitCache.get(query);
            if (list != null) {
                int headerCount = getHeaderCount(mode, query);
                return list.indexOf(suggestion) + headerCount + getApplicationCount(query);
            }
        }
        // Also returned when the mode's list is not cached.
        return -1;
    }

    /**
     * Counts every row, headers included. RECOMMEND gives one row for the hot words when hasRecent
     * holds, plus a header and one row per history item. SEARCH gives one suggestion row, the
     * application header and items, and the visit items, which add their own header only when
     * there are no applications because both share one. For example, a suggestion, 3 apps and 2
     * visits give 1 + 1 + 3 + 2 = 7.
     */
    public int getCount(SearchMode mode, String query) {
        int count = 0;
        if (mode == SearchMode.RECOMMEND) {
            boolean hasRecent = hasRecent();
            boolean hasHistory = hasHistory(KEY_RECENTLY_SUGGESTIN);
            count = hasRecent ? count + 1 : count;
            if (hasHistory) {
                ++count;
                count += historyCache.get(KEY_RECENTLY_SUGGESTIN).size();
            }
        } else if (mode == SearchMode.SEARCH) {
            boolean hasSuggestion = hasSuggestions(query);
            boolean hasVisit = hasVisit(query);
            boolean hasApps = hasApplications(query);
            int appCount = getApplicationCount(query);
            count = hasSuggestion ? count + 1 : count;

            if (hasApps) {
                ++count;
                count += appCount;
            }
            if (hasVisit) {
                if (!hasApps) {
                    ++count;
                }
                count += visitCache.get(query).size();
            }
        }
        return count;
    }

    /**
     * Counts the rows placed before the first list item. In RECOMMEND these are the hot-word row
     * and the history header; in SEARCH, the suggestion row and the shared header. Each adds 0 or
     * 1, so the result is 0 to 2.
     */
    private int getHeaderCount(SearchMode mode, String query) {
        int count = 0;
        if (mode == SearchMode.RECOMMEND) {
            boolean hasRecent = hasRecent();
            boolean hasHistory = hasHistory(KEY_RECENTLY_SUGGESTIN);
            if (hasRecent) {
                count += 1;
            }
            if (hasHistory) {
                count += 1;
            }
        } else if (mode == SearchMode.SEARCH) {
            boolean hasSuggestion = hasSuggestions(query);
            boolean hasVisit = hasVisit(query);
            boolean hasApps = hasApplications(query);
            if (hasSuggestion) {
                count += 1;
            }
            if (hasVisit || hasApps) {
                count += 1;
            }
        }
        return count;
    }

    /**
     * 0: section header type
     * 1: suggestion item type
     * 2: header with top divider type
     * 3: recently suggestion item type
     * 4: suggestion item with top divider
     * 6: application with top divider
     */
    public int getItemType(SearchMode mode, int position, String query) {
        int type = 0;
        if (mode == SearchMode.RECOMMEND) {
            boolean hasRecent = hasRecent();
            boolean hasHistory = hasHistory(KEY_RECENTLY_SUGGESTIN);

            // Position 0 is the hot-word row when hasRecent holds, otherwise the history header.
            // Position 1 is the header only when both exist, and every later row is a history
            // item.
            if (position == 0) {
                if (hasRecent) {
                    type = 0;
                } else if (hasHistory) {
                    type = 2;
                } else {
                    type = 3;
                }
            } else if (position == 1) {
                if (hasRecent && hasHistory) {
                    type = 2;
                } else {
                    type = 3;
                }
            } else {
                type = 3;
            }
        } else if (mode == SearchMode.SEARCH) {
            // 4 is the default and covers the visit rows and any position not matched below.
            type = 4;
            boolean hasSuggestion = hasSuggestions(query);
            boolean hasVisit = hasVisit(query);
            boolean hasApps = hasApplications(query);
            int appCount = getApplicationCount(query);
            if (position == 0) {
                if (hasSuggestion) {
                    type = 1;
                } else if (hasVisit || hasApps) {
                    type = 2;
                }
            } else if (position == 1) {
                // Position 1 is the shared header after a suggestion row, or the first application
                // when there is no suggestion row.
                if (hasSuggestion && (hasVisit || hasApps)) {
                    type = 2;
                } else if (!hasSuggestion && hasApps) {
                    type = 6;
                }
            } else if (position > 1 && position <= appCount + 1) {
                --appCount;
                if (!hasSuggestion) {
                    --appCount;
                }
                if (position <= appCount + 2) {
                    type = 6;
                }
            }
        }

        return type;
    }

    public void clearCache(SuggestionType type) {
        // Locks on the class object, so clears from different instances are also serialized. Only
        // the map for the given type is emptied, and a cleared query is fetched again on the next
        // search.
        synchronized (SearchDataProvider.class) {
            if (type == SuggestionType.SEARCH_HISTORY) {
                historyCache.clear();
            }

            if (type == SuggestionType.HOT_WORD) {
                hotWordCache.clear();
            }
            
            if(type == SuggestionType.SUGGESTION){
            	suggestionCache.clear();
            }
            
            if(type == SuggestionType.VISIT_HISTORY){
            	visitCache.clear();
            }

            if(type == SuggestionType.APPLICATION) {
                applicationCache.clear();
            }

        }
    }

    /**
     * Removes the suggestion both from the cached history list, in place, and from
     * SearchHistoryManager; a suggestion not in the cached list is left alone in both. No
     * DataChangedEvent is posted here.
     */
    public void removeRecent(Suggestion suggestion) {
        final List<Suggestion> list = historyCache.get(KEY_RECENTLY_SUGGESTIN);

        if (list != null && list.indexOf(suggestion) >= 0) {
            list.remove(suggestion);
            SearchHistoryManager.getInstance().remove(suggestion);
        }

    }


    /**
     * input must be non-null, which the isEmpty check in performFiltering ensures before calling.
     */
    private List<Suggestion> searchAsync(CharSequence input) {
        Logger.logInfo(TAG, "" + Thread.currentThread().getName());
        return search(input.toString());
    }

    private Filter filter = new Filter() {

        @Override
        protected FilterResults performFiltering(CharSequence input) {

            // An empty input leaves count at 0 and values null, which publishResults treats as
            // nothing to announce.
            FilterResults results = new FilterResults();
            if (!TextUtils.isEmpty(input)) {
                List<Suggestion> list = searchAsync(input);
                if (list != null) {
                    results.count = list.size();
                    results.values = list;
                }
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // An event is posted only for a non-empty visit list; application and suggestion
            // updates are announced by their own loaders.
            List<Suggestion> list = (List<Suggestion>) results.values;
            if (list != null && list.size() > 0) {
                MxBusProvider.getInstance().post(new AddressEvents.DataChangedEvent());
            }

        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // A null result converts to an empty string; otherwise the suggestion's display text
            // is used.
            return resultValue == null ? "" : ((Suggestion) resultValue).text;
        }

    };

    /**
     * Header rows are never last. Otherwise a row is last when it is the final position counted by
     * getCount; for example, a count of 7 makes position 6 the last.
     */
    public boolean isLastItem(SearchMode mode, int position, String query)
    {
        int headerCount = getHeaderCount(mode,query);
        if(position < headerCount)
            return false;

        int count = getCount(mode, query);
        return position == count - 1;
    }
}
