package com.mx.brisarex.utils;

import org.json.JSONArray;

/**
 * JSON helpers.
 */
public class JsonUtils {

    /**
     * Removes the item at index from the array in place; later items move down by one. An index
     * outside the array changes nothing.
     */
    public static void removeJsonArrayItem(JSONArray array, int index) {
        if (array != null && index >= 0 && index < array.length()) {
            array.remove(index);
        }
    }
}
