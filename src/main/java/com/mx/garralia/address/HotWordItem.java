/*
 * Hot-word suggestion entry tagged HOT_WORD on construction; setTitle keeps the title and the
 * inherited display text equal.
 */
package com.mx.garralia.address;

import com.mx.garralia.address.model.Suggestion;

public class HotWordItem extends Suggestion {
    public String title;
    public String query;
    public int category;
    public String url3;

    public HotWordItem() {
        type = SuggestionType.HOT_WORD;

    }

    /**
     * Both fields are set together so that the title and the shown suggestion text never differ
     * after this call.
     */
    public void setTitle(String title) {
        this.title = title;
        this.text = title;
    }
}
