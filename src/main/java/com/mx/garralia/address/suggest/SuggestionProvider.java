/*
 * Contract for returning suggestions for a typed word, allowed to fail with SuggestionException.
 */
package com.mx.garralia.address.suggest;

import com.mx.garralia.address.error.SuggestionException;
import com.mx.garralia.address.model.Suggestion;

import java.util.List;

public interface SuggestionProvider {
    public List<Suggestion> getSuggestions(String word) throws SuggestionException;
}
