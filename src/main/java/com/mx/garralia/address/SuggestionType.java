/*
 * Kinds of suggestion; keyword-table items are marked SEARCH_HISTORY.
 */
package com.mx.garralia.address;

public enum SuggestionType
{
    SEARCH_HISTORY, HOT_WORD, SUGGESTION, VISIT_HISTORY, APPLICATION
}
