/*
 * Caps how many rows a single news channel keeps in storage. trimHistory builds a condition that
 * selects the rows beyond the newest maxRecordSize for one channel. It first reads those rows
 * through queryNewsItems so their cached image files can be deleted, then deletes the same rows
 * using the same condition and bind arguments. Inland rows live in news_content ordered by insert
 * time. Overseas rows live in overseas_news_content ordered by news_seq and are also filtered by
 * locale and language.
 */
package com.mx.garralia.homepage.news.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.homepage.news.datamodel.NewsImageInfo;
import com.mx.garralia.homepage.news.datamodel.NewsItemModel;
import com.mx.garralia.homepage.news.inlandnews.InlandNewsItem;
import com.mx.garralia.homepage.news.overseasnews.OverseasNewsItem;
import com.mx.brisarex.utils.FileUtils;
import com.mx.brisarex.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * DB related utils, such as history purging
 */
public class NewsDbUtils {
    private static final String LOG_CAT = "NewsDBUtils";

    /**
     * Does nothing unless a database is open, columnValue, locale and language are non-empty, and
     * maxRecordSize is positive. Locale and language are required even for inland, where the SQL
     * never uses them. Images are removed before the rows, while their paths can still be read.
     */
    public static void trimHistory(String columnValue, int maxRecordSize, boolean isInland,
                                   String locale, String language) {
        SQLiteDatabase database = BrowserDatabase.getInstance().getCurrentDatabase();
        if (database == null || TextUtils.isEmpty(columnValue)
                || maxRecordSize <= 0 || TextUtils.isEmpty(locale) || TextUtils.isEmpty(language)) {
            return;
        }

        String table = isInland ? "news_content" : "overseas_news_content";

        String orderColumn = isInland ? "news_insert_time" : "news_seq";

        String deleteSql = "delete from " + table;
        String querySql = "select * from " + table;

        String columnName = "news_channel_name";
        String appendSqlLocale = " and news_locale =?"
                + " and news_language =? ";

        // bound values, in the order of the placeholders in countSql followed by screenSql
        List<String> args = new ArrayList<>();
        String countSql = "(select count(*) from " + table + " where " + columnName + "=?";
        args.add(columnValue);

        if (!isInland) {
            countSql += appendSqlLocale;
            args.add(locale);
            args.add(language);
        }
        // This guard makes the whole condition match nothing unless the channel holds more than
        // maxRecordSize rows.
        countSql += ") > " + maxRecordSize;

        String screenSql = "news_id in (select news_id from " + table + " where " + columnName + "=?";
        args.add(columnValue);
        if (!isInland) {
            screenSql += appendSqlLocale;
            args.add(locale);
            args.add(language);
        }
        // Sorts newest first and skips maxRecordSize rows. SQLite accepts OFFSET only after a
        // LIMIT, so the whole-table row count serves as an unbounded limit. Example: a channel
        // with 25 rows and a maximum of 20 gives offset 20, which selects the 5 oldest rows.
        screenSql += " order by " + orderColumn + " desc limit (select count(*) from " + table + ") offset " + maxRecordSize + ")";
        String[] bindArgs = args.toArray(new String[0]);
        String rawQuerySql = querySql + " where " + countSql + " and " + screenSql;
        Logger.logInfo(LOG_CAT, "fetch news to be deleted: " + rawQuerySql);
        List<NewsItemModel> list = queryNewsItems(rawQuerySql, bindArgs, isInland);

        if (list != null && list.size() > 0) {
            deleteNewsImages(list);
        } else {
            Logger.logInfo(LOG_CAT, "no redundant news list");
        }
        String rawSql = deleteSql + " where " + countSql + " and " + screenSql;
        Logger.logInfo(LOG_CAT, "delete redundant history data rawSql = " + rawSql);
        database.execSQL(rawSql, bindArgs);
    }

    /**
     * Converts the rows into NewsItemModel with isOldData false. Returns null when no database is
     * open, the SQL is empty, or the reader yields null or no rows, because the converters return
     * null for empty lists.
     */
    private static List<NewsItemModel> queryNewsItems(String sql, String[] selectionArgs, boolean isInland) {
        SQLiteDatabase database = BrowserDatabase.getInstance().getCurrentDatabase();
        if (database != null && !TextUtils.isEmpty(sql)) {
            Cursor cursor = database.rawQuery(sql, selectionArgs);
            if (isInland) {
                List<InlandNewsItem> list = InlandNewsDbUtils.readInlandNews(cursor);
                return InlandNewsConverter.toNewsItemModelList(list, false);
            } else {
                List<OverseasNewsItem> newsItems = OverseasNewsDbUtils.readOverseasNews(cursor);
                return OverseasNewsConverter.toNewsItemModelList(newsItems, false);
            }
        }

        return null;
    }

    /**
     * For each model, deletes the imagePath file, then for each image entry deletes the file at
     * the path held in its url field. Entries with a null or empty url and paths with no existing
     * file are skipped.
     */
    private static void deleteNewsImages(List<NewsItemModel> models) {
        if (models == null || models.size() <= 0) {
            return;
        }

        for (int i = 0; i < models.size(); i++) {
            String imageFile = models.get(i).imagePath;
            List<NewsImageInfo> imageInfos = models.get(i).images;

            if (!TextUtils.isEmpty(imageFile) && FileUtils.exists(imageFile)) {
                FileUtils.delete(imageFile);
                Logger.logInfo(LOG_CAT, "delete image, title=" + models.get(i).title + " imageFile=" + imageFile);
            }

            if (imageInfos != null && imageInfos.size() > 0) {
                for (int j = 0; j < imageInfos.size(); j++) {
                    NewsImageInfo imageInfo = imageInfos.get(j);
                    if (imageInfo == null || TextUtils.isEmpty(imageInfo.url)) {
                        continue;
                    }
                    if (FileUtils.exists(imageInfo.url)) {
                        FileUtils.delete(imageInfo.url);
                        Logger.logInfo(LOG_CAT, "delete image, title=" + models.get(i).title + " imageFile=" + imageInfo.url);
                    }
                }
            }
        }
    }
}
