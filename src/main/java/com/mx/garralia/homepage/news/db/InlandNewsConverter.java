/*
 * Copies inland news records into the shared NewsItemModel display type, either one item or a
 * whole list, marking every copy as inland and giving it the caller's old-data flag. The list form
 * maps each element through the single-item form, so a null element becomes a null entry in the
 * output rather than being dropped.
 */
package com.mx.garralia.homepage.news.db;

import com.mx.garralia.homepage.news.datamodel.NewsItemModel;
import com.mx.garralia.homepage.news.inlandnews.InlandNewsItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Inland news item <=> NewsItemModel converter
 */

public class InlandNewsConverter {

    /**
     * Returns null for a null item. Only the display fields are carried over; the channel, counter
     * and recommendation fields of the inland item are left behind.
     */
    public static NewsItemModel toNewsItemModel(InlandNewsItem inlandItem, boolean isOldData) {
        if (inlandItem == null) {
            return null;
        }

        NewsItemModel model = new NewsItemModel();
        model.id = inlandItem.id;
        model.title = inlandItem.title;
        model.src = inlandItem.src;
        model.insertTime = inlandItem.insertTime;
        model.images = inlandItem.images;
        model.url = inlandItem.url;
        model.imageUrl = inlandItem.imageUrl;
        model.imagePath = inlandItem.imagePath;
        model.time = inlandItem.time;
        model.type = inlandItem.type;
        model.isInland = true;
        model.isOldData = isOldData;
        return model;
    }

    /**
     * Returns null rather than an empty list for null or empty input, so callers must null-check
     * the result. Otherwise the output has the same size and order as the input.
     */
    public static List<NewsItemModel> toNewsItemModelList(List<InlandNewsItem> list, boolean isOldData) {
        if (list == null || list.size() <= 0) {
            return null;
        }
        List<NewsItemModel> items = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            items.add(toNewsItemModel(list.get(i), isOldData));
        }
        return items;
    }
}
