/*
 * Helpers shared by the news storage code: dropping refreshed items whose id already appears in
 * the shown list before saving them, moving matching models out of a list, turning an age in
 * minutes into a localized label, mapping image URLs to cache file paths, encoding image lists as
 * JSON for the database, and pruning list entries older than three hours. Both remove-redundant
 * methods run their filtering and saving on BackgroundExecutor. They return before that work runs
 * and change the caller's list from another thread.
 */
package com.mx.garralia.homepage.news.db;

import android.text.TextUtils;

import com.mx.garralia.R;
import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.homepage.news.data.NewsListData;
import com.mx.garralia.homepage.news.datamodel.NewsImageInfo;
import com.mx.garralia.homepage.news.datamodel.NewsItemModel;
import com.mx.garralia.homepage.news.inlandnews.InlandNewsItem;
import com.mx.garralia.homepage.news.overseasnews.OverseasNewsItem;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.CryptoUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.worker.BackgroundExecutor;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common news utils class
 */
public class NewsCommonUtils {
    private static final String LOG_CAT = "NewsCommonUtils";
    private static final String MARKET_URL = "market://";

    /**
     * Works asynchronously, so the caller must not read or change list until the task has run.
     * Items whose id matches any model in moduleItemList are removed from list in place. The
     * remaining items are saved only when at least one is left, so a refresh made up entirely of
     * duplicates writes nothing. category reaches only the save log.
     */
    public static void removeRedundantInland(final List<InlandNewsItem> list,
                                             final List<NewsItemModel> moduleItemList, final String category) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            public void run() {
                if (list != null) {
                    ListIterator<InlandNewsItem> iterator = list.listIterator();
                    while (iterator.hasNext()) {
                        InlandNewsItem item = iterator.next();
                        boolean removed = containsNewsId(item.id, moduleItemList);
                        if (removed) {
                            iterator.remove();
                            Logger.logInfo(LOG_CAT, "remove inland " + item.title + " from refresh list cause as redundant item");
                        }
                    }

                    if (list.size() > 0) {
                        InlandNewsDbUtils.saveNewsList(list, category);
                    }
                }
            }
        });
    }

    /**
     * Same flow as the inland variant, but saves through OverseasNewsDbUtils with the current
     * database fetched when the task runs.
     */
    public static void removeRedundantOverseas(final List<OverseasNewsItem> list,
                                               final List<NewsItemModel> moduleItemList) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            public void run() {
                if (list != null) {
                    ListIterator<OverseasNewsItem> iterator = list.listIterator();
                    while (iterator.hasNext()) {
                        OverseasNewsItem item = iterator.next();
                        boolean removed = containsNewsId(item.id, moduleItemList);
                        if (removed) {
                            iterator.remove();
                            Logger.logInfo(LOG_CAT, "remove overseas " + item.title + " from refresh list cause as redundant item");
                        }
                    }

                    if (list.size() > 0) {
                        OverseasNewsDbUtils.saveNewsList(list,
                                BrowserDatabase.getInstance().getCurrentDatabase());
                    }
                }
            }
        });
    }

    /**
     * Linear scan that stops at the first match. A null or empty id never matches, so such items
     * are always kept and saved.
     */
    private static boolean containsNewsId(String newsId, List<NewsItemModel> moduleItemList) {
        boolean removed = false;
        if (!TextUtils.isEmpty(newsId) && moduleItemList != null) {
            for (NewsItemModel model : moduleItemList) {
                if (newsId.equals(model.id)) {
                    removed = true;
                    break;
                }
            }
        }

        return removed;
    }

    /**
     * Removes from source, in order, every model that target contains by NewsItemModel.equals, and
     * returns those models in source order. A null on either side returns a new empty list and
     * leaves source unchanged. Example: source [a,b,c] and target [c,a] return [a,c] and leave
     * source as [b].
     */
    public static List<NewsItemModel> moveMatchingItems(List<NewsItemModel> source, List<NewsItemModel> target) {
        List<NewsItemModel> models = new ArrayList<>();
        if (source == null || target == null) {
            return models;
        }

        Iterator<NewsItemModel> iterator = source.iterator();
        while (iterator.hasNext()) {
            NewsItemModel model = iterator.next();
            if (target.contains(model)) {
                iterator.remove();
                models.add(model);
            }
        }

        return models;
    }

    /**
     * The argument is an age in minutes. Months count as 30 days and years as 360 days, and every
     * unit is truncated. Example: 1500 is not below 1440 but is below 43200, so it reads as days,
     * and 1500/1440 gives 1. Zero or negative values read as "just now".
     */
    public static String formatUpdateTime(long response) {
        String text;
        Logger.logDebug("tlrk", "gapTimeInMinutes = " + response);
        if (response < 1) {
            text = AppContext.getString2(R.string.news_update_time_just_now);
        } else if (response < 60) {
            text = String.format(AppContext.getString2(R.string.news_update_time_minutes_ago), response);
        } else if (response < 60 * 24) {
            text = String.format(AppContext.getString2(R.string.news_update_time_hours_ago), (int) (response / 60));
        } else if (response < 60 * 24 * 30) {
            text = String.format(AppContext.getString2(R.string.news_update_time_days_ago), (int) (response / (60 * 24)));
        } else if (response < 60 * 24 * 30 * 12) {
            text = String.format(AppContext.getString2(R.string.news_update_time_mouths_ago), (int) (response / (60 * 24 * 30)));
        } else {
            text = String.format(AppContext.getString2(R.string.news_update_time_years_ago), (int) (response / (12 * 30 * 24 * 60)));
        }
        return text;
    }

    /**
     * The file name is a hash of the URL, so the same URL always maps to the same file under
     * AppConfig.newsImageDir. Returns null for an empty URL.
     */
    public static String buildImagePath(String imgUrl) {
        String imageFile = null;
        if (!TextUtils.isEmpty(imgUrl)) {
            String name = CryptoUtils.hash(imgUrl);
            imageFile = AppConfig.newsImageDir + File.separator + name;
        }
        return imageFile;
    }

    /**
     * A null list gives "" rather than "[]". Only height, width and url are kept for each image. A
     * JSONException also leaves the result as "".
     */
    public static String imagesToJson(List<NewsImageInfo> list) {
        String json = "";
        if (list == null) {
            return json;
        }

        try {
            JSONArray array = new JSONArray();
            for (NewsImageInfo info : list) {
                JSONObject obj = new JSONObject();
                obj.put("originalHeight", info.originalHeight);
                obj.put("originalWidth", info.originalWidth);
                obj.put("url", info.url);
                array.put(obj);
            }
            json = array.toString();
        } catch (JSONException e) {
        }
        return json;
    }

    /**
     * Reads the format imagesToJson writes. Returns null for empty text or text starting with "/",
     * and an empty list for "[]". On a JSONException it returns the images parsed before the
     * error. The casts need originalHeight and originalWidth to be JSON integers; any other type
     * throws ClassCastException, which is not caught here.
     */
    public static List<NewsImageInfo> parseImagesJson(String json) {
        if (TextUtils.isEmpty(json) || json.startsWith("/")) {
            return null;
        }
        List<NewsImageInfo> images = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                NewsImageInfo imageInfo = new NewsImageInfo();
                JSONObject obj = (JSONObject) array.get(i);
                imageInfo.originalHeight = (Integer) obj.get("originalHeight");
                imageInfo.originalWidth = (Integer) obj.get("originalWidth");
                imageInfo.url = obj.getString("url");
                images.add(imageInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return images;
    }

    public static boolean isMarketUrl(String url) {
        if (!TextUtils.isEmpty(url) && url.startsWith(MARKET_URL)) {
            return true;
        }
        return false;
    }

    /**
     * Prunes only lists whose type is 0; other types and empty lists are left alone. Expired items
     * are removed from listData.items in place.
     */
    public static void removeExpiredItems(NewsListData listData) {
        if (listData.items == null || listData.items.size() <= 0) {
            return;
        }

        if (listData.type != 0 || listData.items == null) {
            return;
        }

        Iterator<NewsItemModel> iterator = listData.items.iterator();
        while (iterator.hasNext()) {
            NewsItemModel model = iterator.next();
            if (isExpired(model)) {
                iterator.remove();
                Logger.logDebug(LOG_CAT, "remote expired item " + model.title + " time = " +
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(model.insertTime)));
            }
        }
    }

    private static boolean isExpired(NewsItemModel model) {
        long current = System.currentTimeMillis();
        // 3 * 60 * 60 * 1000 = 10,800,000 ms, or three hours. Because of Math.abs, a timestamp
        // more than three hours in the future also counts as expired.
        if (Math.abs(current - model.insertTime) > 3 * 60 * 60 * 1000) {
            return true;
        }

        return false;
    }
}
