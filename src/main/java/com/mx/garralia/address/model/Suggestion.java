/*
 * Base suggestion record whose identity is its text compared without regard to case, so
 * suggestions differing only in case collapse in hash-based collections. It also supplies the text
 * that AdaptiveTextGroup shows.
 */
package com.mx.garralia.address.model;

import android.text.TextUtils;

import com.mx.garralia.address.SuggestionType;
import com.mx.garralia.widget.AdaptiveTextGroup;
import com.mx.brisarex.utils.Logger;

public class Suggestion implements AdaptiveTextGroup.TextItem {
    private static final String TAG = "test_equals";
    public String text;
    public SuggestionType type;
    public String url;

    @Override
    public boolean equals(Object object) {
        Logger.logInfo(TAG, "equals");
        boolean isEqual = false;
        // A suggestion with null or empty text equals nothing, not even itself.
        if (object != null 
                && object instanceof Suggestion
                && !TextUtils.isEmpty(this.text)) {
            Logger.logInfo(TAG, "1.word :" + this.text + "; 2.word: " + Suggestion.class.cast(object).text);
            isEqual = this.text.equalsIgnoreCase(
                    Suggestion.class.cast(object).text);
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        // Null text hashes to 0, the same value that empty text yields from the loop.
        if (this.text == null) {
            return 0;
        }
        int hash = 0;
        for (int i = 0; i < this.text.length(); i++) {
            // Folding each char through upper and then lower case keeps the hash consistent with
            // equalsIgnoreCase; for example "Ab" and "aB" both give 31*97+98 = 3105.
            hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(this.text.charAt(i)));
        }
        return hash;
    }
    
    @Override
    public String getText() {
        return this.text;
    }
}
