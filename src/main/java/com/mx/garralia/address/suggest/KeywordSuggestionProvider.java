/*
 * Contract for pulling a keyword out of a URL and listing suggestions related to a key.
 */
package com.mx.garralia.address.suggest;

import com.mx.garralia.address.model.Suggestion;

import java.util.List;

public interface KeywordSuggestionProvider {
    public String getKeyword(String url);
    public List<Suggestion> getRelatedSuggestions(String key);
}
