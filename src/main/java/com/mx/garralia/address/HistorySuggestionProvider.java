/*
 * Supplies search-history suggestions by passing the query straight to SearchHistoryManager's
 * keyword search, with no filtering or limit here.
 */
package com.mx.garralia.address;

import com.mx.garralia.address.model.Suggestion;
import com.mx.garralia.address.suggest.SuggestionProvider;

import java.util.List;

public class HistorySuggestionProvider implements SuggestionProvider {

    @Override
    public List<Suggestion> getSuggestions(String query) {
        return SearchHistoryManager.getInstance().searchKeywords(query);
    }
}
