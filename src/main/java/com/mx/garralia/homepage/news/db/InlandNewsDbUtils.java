/*
 * Reads and writes inland news rows in the news_content table of the browser's current database.
 * Saving goes through saveNewsList, which runs one insertNewsItem per element inside a single
 * transaction. Reading goes through queryInlandNews, which hands its cursor to readInlandNews to
 * build InlandNewsItem objects. The image list is stored as JSON text in the news_image_path
 * column through NewsCommonUtils and parsed back on read. imagePath is never stored but rebuilt
 * from the image URL on every read. Each public entry point returns null or false when no database
 * is open.
 */
package com.mx.garralia.homepage.news.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.homepage.news.inlandnews.InlandNewsItem;
import com.mx.brisarex.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Inland DB utils
 */

public class InlandNewsDbUtils {
    private static final String LOG_CAT = "NewsInlandDBUtils";

    /**
     * Arguments follow SQLiteDatabase.query: selection uses ? placeholders filled from
     * selectionArgs, orderBy and limit are raw SQL fragments, and null means none. All columns are
     * fetched, which readInlandNews relies on. Returns null when no database is open, otherwise
     * whatever readInlandNews returns.
     */
    public static List<InlandNewsItem> queryInlandNews(String selection, String[] selectionArgs,
                                                       String orderBy, String limit) {
        SQLiteDatabase database = BrowserDatabase.getInstance().getCurrentDatabase();
        if (database != null) {
            Cursor cursor = database.query("news_content", null,
                    selection, selectionArgs, null, null, orderBy, limit);
            return readInlandNews(cursor);
        }

        return null;
    }

    /**
     * Returns true only when the list is non-null, a database is open and every element produced a
     * row. A null list returns false without touching the database. A failed element is logged and
     * makes the result false, but the loop carries on with the rest. category is used only in the
     * log line.
     */
    public static boolean saveNewsList(List<InlandNewsItem> list, String category) {
        boolean status = false;
        if (list != null) {
            Logger.logInfo(LOG_CAT, "saveRefreshData category=" + category + " news item size = " + list.size());
            SQLiteDatabase database = BrowserDatabase.getInstance().getCurrentDatabase();
            if (database == null) {
                return false;
            }
            // Wrapping the loop in one transaction writes the whole batch in a single commit
            // instead of one commit per insert.
            database.beginTransaction();
            status = true;
            for (int i = 0; i < list.size(); i++) {
                if (!insertNewsItem(database, list.get(i))) {
                    Logger.logDebug(LOG_CAT, (list.get(i) == null ? null : list.get(i).title) + " insert faild");
                    status = false;
                }
            }
            // The transaction is marked successful whatever status is, so rows that did insert are
            // kept even when others failed.
            database.setTransactionSuccessful();
            database.endTransaction();
        }
        return status;
    }

    /**
     * Synchronized on the class, so concurrent callers insert one row at a time. Returns false for
     * a null item or database, when insert reports -1, or when anything throws; exceptions are
     * logged and swallowed here.
     */
    private synchronized static boolean insertNewsItem(SQLiteDatabase sqLiteDatabase, InlandNewsItem item) {
        if (item == null || sqLiteDatabase == null) {
            return false;
        }

        boolean ret = false;
        try {
            ContentValues values = new ContentValues();
            values.put("news_id", item.id);
            values.put("news_channel_name", item.channelName);
            values.put("news_click_num", item.clickNum);
            values.put("news_comments_num", item.commentsNum);
            values.put("news_content", item.content);
            values.put("news_favorite_num", item.favoriteNum);
            values.put("news_hot_tag", item.hotTag);
            values.put("news_itype", item.itype);
            values.put("news_order_url", item.orderUrl);
            values.put("news_url", item.url);
            values.put("news_price", item.price);
            values.put("news_reco_id", item.recoId);
            values.put("news_reco_tag", item.recoTag);
            values.put("news_related_query", item.relatedQuery);
            values.put("news_share_num", item.shareNum);
            values.put("news_snippet", item.snippet);
            values.put("news_source_mining", item.sourceMining);
            values.put("news_src", item.src);
            // A null image list is written as the empty string by imagesToJson, and readInlandNews
            // turns that back into a null list.
            values.put("news_image_path", NewsCommonUtils.imagesToJson(item.images));
            values.put("news_image_url", item.imageUrl);

            values.put("news_sub_type", item.subType);
            values.put("news_time", item.time);
            values.put("news_title", item.title);
            values.put("news_type", item.type);
            values.put("news_insert_time", item.insertTime);

            // SQLiteDatabase.insert reports failures such as constraint violations by returning -1
            // rather than throwing.
            long id = sqLiteDatabase.insert("news_content", null, values);
            ret = id == -1 ? false : true;
        } catch (Exception e) {
            Logger.logError("NewsModuleController", "insertNewsItem failed title=" + item.title + " id =" + item.id);
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Builds one item per row, in cursor order, and always closes the cursor, including on error.
     * Returns null for a null cursor or when a SQLException interrupts reading; otherwise returns
     * a list, which is empty when there are no rows. The cursor must carry every column read
     * below, as a select * over news_content does.
     */
    public static List<InlandNewsItem> readInlandNews(Cursor cursor) {
        if (cursor != null) {
            List<InlandNewsItem> itemList = new ArrayList<>();
            try {
                while (cursor.moveToNext()) {
                    InlandNewsItem item = new InlandNewsItem();
                    item.id = cursor.getString(cursor.getColumnIndex("news_id"));
                    item.channelName = cursor.getString(cursor.getColumnIndex("news_channel_name"));
                    item.clickNum = cursor.getInt(cursor.getColumnIndex("news_click_num"));
                    item.commentsNum = cursor.getInt(cursor.getColumnIndex("news_comments_num"));
                    item.content = cursor.getString(cursor.getColumnIndex("news_content"));
                    item.favoriteNum = cursor.getInt(cursor.getColumnIndex("news_favorite_num"));
                    item.hotTag = cursor.getInt(cursor.getColumnIndex("news_hot_tag"));
                    item.itype = cursor.getString(cursor.getColumnIndex("news_itype"));
                    item.orderUrl = cursor.getString(cursor.getColumnIndex("news_order_url"));
                    item.url = cursor.getString(cursor.getColumnIndex("news_url"));
                    item.price = cursor.getString(cursor.getColumnIndex("news_price"));
                    item.recoId = cursor.getString(cursor.getColumnIndex("news_reco_id"));
                    item.recoTag = cursor.getInt(cursor.getColumnIndex("news_reco_tag"));
                    item.relatedQuery = cursor.getString(cursor.getColumnIndex("news_related_query"));
                    item.shareNum = cursor.getInt(cursor.getColumnIndex("news_share_num"));
                    item.snippet = cursor.getString(cursor.getColumnIndex("news_snippet"));
                    item.sourceMining = cursor.getString(cursor.getColumnIndex("news_source_mining"));
                    item.src = cursor.getString(cursor.getColumnIndex("news_src"));
                    item.subType = cursor.getString(cursor.getColumnIndex("news_sub_type"));
                    item.time = cursor.getString(cursor.getColumnIndex("news_time"));
                    item.title = cursor.getString(cursor.getColumnIndex("news_title"));
                    item.type = cursor.getString(cursor.getColumnIndex("news_type"));
                    // A stored value that is empty or starts with "/" yields a null image list
                    // instead of a parse attempt.
                    item.images = NewsCommonUtils.parseImagesJson(cursor.getString(cursor.getColumnIndex("news_image_path")));
                    item.imageUrl = cursor.getString(cursor.getColumnIndex("news_image_url"));
                    // The image file path is derived from a hash of the image URL and is null when
                    // the URL is empty.
                    item.imagePath = NewsCommonUtils.buildImagePath(item.imageUrl);
                    item.insertTime = cursor.getLong(cursor.getColumnIndex("news_insert_time"));
                    // Items loaded back from storage are always flagged as not new.
                    item.isNew = false;
                    itemList.add(item);
                }

                return itemList;
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }

        return null;
    }
}
