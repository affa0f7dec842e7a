/*
 * Turns browsing-history rows that match the typed text into suggestion items. getSuggestions
 * passes the filter to HistoryManager.queryHistory, and toItems copies each row's title and url
 * into a HistorySuggestion, keeping the query's order.
 */
package com.mx.garralia.address;

import com.mx.garralia.address.model.HistorySuggestion;
import com.mx.garralia.address.model.Suggestion;
import com.mx.garralia.address.suggest.SuggestionProvider;
import com.mx.garralia.history.HistoryManager;
import com.mx.garralia.history.HistoryDatabase.HistoryItem;

import java.util.ArrayList;
import java.util.List;

public class VisitHistorySuggestionProvider implements SuggestionProvider
{

    @Override
    public List<Suggestion> getSuggestions(String filterKey)
    {
        List<HistoryItem> result = HistoryManager.getInstance().queryHistory(filterKey);
        return toItems(result);
    }

    /**
     * Maps rows one to one, so an empty list gives an empty result.
     */
    private List<Suggestion> toItems(List<HistoryItem> items)
    {
        List<Suggestion> result = new ArrayList<Suggestion>();
        for (int i = 0; i < items.size(); ++i)
        {
            HistoryItem fromItem = items.get(i);
            HistorySuggestion suggestionItem = new HistorySuggestion();
            suggestionItem.text = fromItem.title;
            suggestionItem.url = fromItem.url;
            result.add(suggestionItem);
        }
        return result;
    }
}
