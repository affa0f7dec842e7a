/*
 * Suggestion whose constructor presets its type to VISIT_HISTORY.
 */
package com.mx.garralia.address.model;

import com.mx.garralia.address.SuggestionType;

public class HistorySuggestion extends Suggestion {

    public HistorySuggestion() {
        super();
        this.type = SuggestionType.VISIT_HISTORY;
    }
}
