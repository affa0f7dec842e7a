/*
 * Holds the rows of one history result together with the keyword they came from; a null list
 * counts as empty.
 */
package com.mx.garralia.history;

import com.mx.garralia.history.HistoryDatabase.HistoryItem;

import java.util.ArrayList;

/**
 * Rows of the history list and the keyword they were searched with (empty: the full list by day).
 */
public class HistoryData {
    public ArrayList<HistoryItem> items;
    public String keyword;

    public HistoryData() {
    }

    public HistoryData(ArrayList<HistoryItem> items, String keyword) {
        this.items = items;
        this.keyword = keyword;
    }

    public int size() {
        // A null list, as left by the no-argument constructor, counts as size 0.
        return items == null ? 0 : items.size();
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    /**
     * get and remove do not check for a null list, so callers check size first.
     */
    public HistoryItem get(int index) {
        return items.get(index);
    }

    public void add(HistoryItem item) {
        if (items == null) {
            items = new ArrayList<>();
        }
        items.add(item);
    }

    public HistoryItem remove(int index) {
        return items.remove(index);
    }

    public void clear() {
        if (items == null) {
            items = new ArrayList<>();
        }
        items.clear();
        // clear also drops the keyword, setting it to null rather than to an empty string.
        keyword = null;
    }
}
