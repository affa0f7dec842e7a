package com.mx.garralia.pwdmaster.cardbase;

import java.util.ArrayList;
import java.util.List;

/**
 * Cards shown by a list page, with the keyword they were searched by (null or empty for the full
 * list).
 */
public class CardList {
    public List<CardItem> items = new ArrayList<>();
    public String keyword;

    /** Empties the list and forgets the keyword. */
    public void clear() {
        if (items != null) {
            items = new ArrayList<>();
        }
        keyword = null;
    }

    public boolean isEmpty() {
        return items == null || items.isEmpty();
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public CardItem get(int index) {
        return items.get(index);
    }

    public CardItem remove(int index) {
        return items.remove(index);
    }
}
