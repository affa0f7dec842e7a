/*
 * Fetches news channels, article lists, related articles and article details from a JSON API by
 * POST, and caches channels and articles in the SQLite tables news_channel_ex and news_content.
 * Channel data moves in one order: getNewsChannelFromRemote runs on a background executor and
 * hashes the response in isChannelChanged. If the hash differs, handleChannelResult and
 * mergeChannelData clear and rewrite the channel table, then a GetNewsChannelEvent is posted and a
 * sync is started. Article lists go from postFetchNewsItemListByChannel to parseForNewsItemList,
 * which gives each item an insert time from getTopInsertTime and calculateInsertTime, and then to
 * saveRefreshData; getNewsHistoryWithLimit and getNewsListByCategory read them back by insert
 * time, and deleteRedundantIfExist trims each channel. The single shared instance holds remoteMd5,
 * which isChannelChanged writes and mergeChannelData later stores, plus two per-instance limits
 * that callers may change.
 */
package com.mx.garralia.homepage.newsinfo.bean;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.syncutils.SyncManager;
import com.mx.garralia.syncutils.SyncPrefs;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.dataurl.HttpClient;
import com.mx.brisarex.dataurl.NetworkUtils;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.FileUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.utils.PreferenceUtils;
import com.mx.brisarex.utils.CryptoUtils;
import com.mx.brisarex.worker.BackgroundExecutor;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新闻数据的获取与管理
 */
public class NewsDataHelper {

    /**
     * Keys of each object in the JSON array that convertRelativeListToString builds for related
     * news.
     */
    public static final String RELATIVE_NEWS_ITEM_IMAGE = "image";
    public static final String RELATIVE_NEWS_ITEM_ITEM_ID = "item_id";
    public static final String RELATIVE_NEWS_ITEM_SRC = "src";
    public static final String RELATIVE_NEWS_ITEM_TIME = "time";
    public static final String RELATIVE_NEWS_ITEM_TITLE = "title";

    private static final String LOGCAT = "NewsDataHelper";
    /**
     * The POST endpoints below all receive a body built from getBaseRequestJson; the image base is
     * a GET prefix to which a layout id is appended.
     */
    private static final String NEWS_REQUEST_CHANNEL_URL = "http://api.news.example/channel/list";
    private static final String NEWS_REQUEST_BASE_URL = "http://api.news.example/news/list";
    private static final String FETCH_IMAGE_BASE_URL = "http://api.news.example/hello?id=";
    private static final String FETCH_DETAILS_BASE_URL = "http://api.news.example/news/detail";
    private static final String FETCH_RELATIVE_NEWS_BASE_URL = "http://api.news.example/news/related";
    /**
     * Sent as the "distance" field of every related news request.
     */
    private static final int RELATIVE_NEWS_OFFSET = 0;
    /**
     * Article count used when postFetchNewsItemListByChannel is called with only a channel name.
     */
    private static final int DEFAULT_RESULT_NUM = 20;
    /**
     * Suffix appended to the current user id to form a per-account preference key;
     * setChannelModifiedTime writes it and getUploadChannelDataFromLocal reads it.
     */
    private static final String CHANNEL_MODIFIED_TIME = "channel_modified_time";
    /**
     * Suffix of the per-account preference key holding the MD5 of the last channel response that
     * was written to the database.
     */
    private static final String KEY_NEWS_CHANNEL_MD5 = "news_channel_md5";

    /**
     * On the first channel load, the first 10 remote channels become user-selected and the rest go
     * to the unselected list (see handleRemoteListUserSelected).
     */
    private static final int NEWS_USER_CHANNEL_DEFAULT_NUM = 10;

    /**
     * volatile is required by the double-checked locking in getInstance, so another thread never
     * sees a partly built instance.
     */
    private static volatile NewsDataHelper mInstance;
    private static final int DEFAULT_NEWS_NUM_FOR_OFFLINE = 20;
    /**
     * Default maximum number of cached rows kept per channel by deleteRedundantIfExist.
     */
    private static final int DEFAULT_HISTORY_NEWS_LIMIT = 100;
    /**
     * 10 minutes in milliseconds (600000); caps the total time span that calculateInsertTime
     * spreads one batch of articles across.
     */
    private static final long MAX_GAP = 10 * 60 * 1000;
    /**
     * Set by isChannelChanged to the hash of the latest channel response and saved to preferences
     * by mergeChannelData only after a successful rewrite, so isChannelChanged must run before
     * handleChannelResult.
     */
    private String remoteMd5 = "";

    /**
     * The news module is hidden when AppConfig reports news as unsupported or when SDK_VER is 15
     * or lower.
     */
    public boolean shouldHideNewsModule() {
        AppConfig.getInstance();
        return !AppConfig.isNewsSupported() || AppConfig.SDK_VER <= 15;
    }

    /**
     * Row limit used by getNewsHistoryWithLimit; it is appended directly into the SQL ORDER BY
     * text.
     */
    private int mNewsNumForOffline = DEFAULT_NEWS_NUM_FOR_OFFLINE;
    private int mHistoryNewsCacheLimit = DEFAULT_HISTORY_NEWS_LIMIT;

    /**
     * Private so getInstance is the only way to build the helper; the bus registration lasts until
     * onDestroy unregisters it.
     */
    private NewsDataHelper() {
        MxBusProvider.getInstance().register(this);
    }

    /**
     * Shown only when the module is supported and the user's hideNews setting is off.
     */
    public boolean isShowNews() {
        return !shouldHideNewsModule() && !BrowserSettings.getInstance().hideNews;
    }

    public void setNewsNumForOffline(int mNewsNumForOffline) {
        this.mNewsNumForOffline = mNewsNumForOffline;
    }

    public void setHistoryNewsCacheLimit(int mHistoryNewsCacheLimit) {
        this.mHistoryNewsCacheLimit = mHistoryNewsCacheLimit;
    }

    /**
     * Double-checked locking: the unlocked check avoids synchronizing once the instance exists,
     * and the second check inside the lock stops two threads that passed the first check from each
     * building an instance.
     */
    public static NewsDataHelper getInstance() {
        if (mInstance == null) {
            synchronized (NewsDataHelper.class) {
                if (mInstance == null) {
                    mInstance = new NewsDataHelper();
                }
            }
        }
        return mInstance;
    }

    /**
     * Channels the user has chosen, in the form returned by getChannelList(true), including its
     * default list when the table is empty.
     */
    public synchronized List<ChannelItem> getUserChannelList() {
        return getChannelList(true);
    }

    /**
     * Channels the user has not chosen, with the same fallback and null behaviour as
     * getChannelList(false).
     */
    public synchronized List<ChannelItem> getSysRecChannelList() {
        return getChannelList(false);
    }

    /**
     * 获取用户选中或未选中的频道列表，数据库中还没有频道数据时返回默认列表
     */
    public synchronized List<ChannelItem> getChannelList(boolean isUserSelected) {
        // Returns null when no database is open, so callers must handle null as well as an empty
        // list.
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        if (db == null) {
            return null;
        }
        // The selection flag is written into the SQL as the literal 1 or 0, which matches how
        // insertChannelList stores the boolean.
        String sql = "select * from news_channel_ex where channel_user_selected == " + (isUserSelected ? 1 : 0);
        Cursor cursor = db.rawQuery(sql, null);
        List<ChannelItem> newsChannelList = new ArrayList<ChannelItem>();
        if (cursor != null) {
            try {

                while (cursor.moveToNext()) {
                    ChannelItem channelItem = new ChannelItem();
                    channelItem.id = cursor.getInt(cursor.getColumnIndex("channel_id"));
                    channelItem.name = cursor.getString(cursor.getColumnIndex("channel_name"));
                    // Booleans are stored as integers, so only the value 1 reads as true.
                    channelItem.isFixed = cursor.getInt(cursor.getColumnIndex("channel_is_fixed")) == 1 ? true
                            : false;
                    channelItem.order = cursor.getInt(cursor.getColumnIndex("channel_order"));
                    channelItem.isUserSelected = cursor.getInt(cursor.getColumnIndex("channel_user_selected")) == 1 ? true
                            : false;
                    channelItem.type_name = cursor.getString(cursor.getColumnIndex("channel_type_name"));

                    channelItem.column = cursor.getInt(cursor.getColumnIndex("channel_column"));

                    // isSelected is not stored in the table; it is derived again on every read
                    // from ChannelItem.isDefaultSelectedItem.
                    if (ChannelItem.isDefaultSelectedItem(channelItem)) {
                        channelItem.isSelected = true;
                    }
                    // Every row the query returns must match the requested flag; a mismatch
                    // throws, and that IllegalStateException is not caught by the SQLException
                    // handler below.
                    if (channelItem.isUserSelected != isUserSelected) {
                        throw new IllegalStateException("getChannelList selected should be the same");
                    }
                    newsChannelList.add(channelItem);
                }

                // Defaults from ChannelManager are used only when the whole table is empty; if the
                // table holds only unselected rows, getUserChannelList returns an empty list
                // instead of defaults.
                if (newsChannelList.size() == 0 && !isChannelDataExistInDB()) {
                    newsChannelList = ChannelManager.getInstance().getUserDefaultChannels();
                    List<ChannelItem> sysList = ChannelManager.getInstance().getDefaultSysRecommendList();
                    Logger.logDebug(LOGCAT, "sys size=" + sysList.size());
                    return isUserSelected ? newsChannelList : sysList;
                }

                if (!isUserSelected) {
                    Logger.logDebug(LOGCAT, "sys size=" + newsChannelList.size());
                }

                return newsChannelList;
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return null;
    }

    /**
     * Writes every channel in one transaction with the same updateTime, which lets
     * getLocalChannelUpdateTime read any single row as the table's time; it does not delete first,
     * so callers run clearNewsChannel beforehand. It returns false when the list or database is
     * null.
     */
    private synchronized boolean insertChannelList(List<ChannelItem> channelList, long updateTime) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        if (channelList == null || db == null)
            return false;
        // endTransaction without a prior setTransactionSuccessful rolls back, so an exception in
        // the loop keeps all of this batch's rows out.
        db.beginTransaction();
        boolean success = false;
        log("insertChannelList, channel size=" + channelList.size());
        try {
            for (int i = 0; i < channelList.size(); i++) {
                ChannelItem channel = channelList.get(i);
                ContentValues values = new ContentValues();
                values.put("channel_id", channel.id);
                values.put("channel_name", channel.name);
                values.put("channel_is_fixed", channel.isFixed);
                values.put("channel_order", channel.order);
                values.put("channel_update_time", updateTime);
                values.put("channel_user_selected", channel.isUserSelected);
                values.put("channel_type_name", channel.type_name);
                values.put("channel_column", channel.column);
                db.insert("news_channel_ex", null, values);
            }
            db.setTransactionSuccessful();
            db.endTransaction();

            success = true;
        } catch (Exception e) {
            e.printStackTrace();
            db.endTransaction();
        }

        return success;
    }

    /**
     * Replaces the whole channel table; the && skips the insert when clearing reports no database.
     * The delete is committed on its own, so it stays in effect even if the insert that follows
     * fails.
     */
    public boolean saveChannelList(List<ChannelItem> channelList) {
        return clearNewsChannel() && insertChannelList(channelList, System.currentTimeMillis());
    }

    /**
     * True when the channel table holds at least one row; a missing database or any exception
     * reads as false.
     */
    private boolean isChannelDataExistInDB() {
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        if (db == null)
            return false;
        Cursor c = null;
        boolean exist = false;
        try {
            String sql = "select * from news_channel_ex";
            c = db.rawQuery(sql, null);
            if (c != null) {
                int count = c.getCount();
                if (count > 0) {
                    exist = true;
                }
            }
        } catch (Exception e) {

        } finally {
            if (c != null)
                c.close();
        }
        return exist;
    }

    /**
     * 根据条件在缓存的数据库中拉取已缓存的新闻数据
     */
    private List<NewsItem> query(String selection, String[] selectionArgs, String orderBy, String limit) {
        // Returns null when no database is open; otherwise the result of getNewsListFromCursor,
        // which is null only on an SQLException.
        List<NewsItem> newsList = null;
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        if (db != null) {
            // A null column array selects every column, which getNewsListFromCursor needs because
            // it reads each column by name.
            Cursor cursor = db.query("news_content", null, selection, selectionArgs, null, null, orderBy,
                    limit);
            newsList = getNewsListFromCursor(cursor);
        }
        return newsList;
    }

    /**
     * Reverses insertNewsItem by reading each news_content column back into a NewsItem. The cursor
     * is closed here in finally, so callers must not touch it afterwards. Returns null for a null
     * cursor or an SQLException, and an empty list when there are no rows.
     */
    private List<NewsItem> getNewsListFromCursor(Cursor cursor) {
        if (cursor != null) {
            List<NewsItem> list = new ArrayList<NewsItem>();
            try {
                while (cursor.moveToNext()) {
                    NewsItem item = new NewsItem();
                    item.newsId = cursor.getString(cursor.getColumnIndex("news_id"));
                    item.channelName = cursor.getString(cursor.getColumnIndex("news_channel_name"));
                    item.playCount = cursor.getInt(cursor.getColumnIndex("news_click_num"));
                    item.commentsNum = cursor.getInt(cursor.getColumnIndex("news_comments_num"));
                    item.content = cursor.getString(cursor.getColumnIndex("news_content"));
                    item.favoriteNum = cursor.getInt(cursor.getColumnIndex("news_favorite_num"));
                    item.hotTag = cursor.getInt(cursor.getColumnIndex("news_hot_tag"));
                    item.iType = cursor.getString(cursor.getColumnIndex("news_itype"));
                    item.orderUrl = cursor.getString(cursor.getColumnIndex("news_order_url"));
                    item.url = cursor.getString(cursor.getColumnIndex("news_url"));
                    item.price = cursor.getString(cursor.getColumnIndex("news_price"));
                    item.recoId = cursor.getString(cursor.getColumnIndex("news_reco_id"));
                    item.recoTag = cursor.getInt(cursor.getColumnIndex("news_reco_tag"));
                    item.relatedQurey = cursor.getString(cursor.getColumnIndex("news_related_query"));
                    item.shareNum = cursor.getInt(cursor.getColumnIndex("news_share_num"));
                    item.summary = cursor.getString(cursor.getColumnIndex("news_snippet"));
                    item.sourceMining = cursor.getString(cursor.getColumnIndex("news_source_mining"));
                    item.src = cursor.getString(cursor.getColumnIndex("news_src"));
                    item.subType = cursor.getString(cursor.getColumnIndex("news_sub_type"));
                    item.time = cursor.getString(cursor.getColumnIndex("news_time"));
                    item.title = cursor.getString(cursor.getColumnIndex("news_title"));
                    item.type = cursor.getString(cursor.getColumnIndex("news_type"));
                    // Images are stored as the JSON text written by parseImagesToJsonArrayString
                    // and decoded back into a list here.
                    item.images = parseJsonArrayStringToImages(cursor.getString(cursor
                            .getColumnIndex("news_image_path")));
                    item.imageUrl = cursor.getString(cursor.getColumnIndex("news_image_url"));
                    // The cache path is not a stored column; it is worked out again from the item
                    // each time it is read.
                    item.imagePath = item.getCachePath();
                    item.insertTime = cursor.getLong(cursor.getColumnIndex("news_insert_time"));
                    // 这里是本地数据库，一定isNew == false
                    item.isNew = false;
                    list.add(item);
                }
                return list;
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null)// 千万注意不能close两次
                    cursor.close();
            }
        }
        return null;
    }

    /**
     * Newest articles first for one channel, up to mNewsNumForOffline rows. The limit goes inside
     * the ORDER BY text because query passes null as its own limit; with the default of 20 the
     * clause is "news_insert_time desc limit 20". An empty channel name returns null without a
     * query.
     */
    public List<NewsItem> getNewsHistoryWithLimit(String channelName) {
        List<NewsItem> newsList = null;
        if (!TextUtils.isEmpty(channelName)) {
            String selection = "news_channel_name = ?";
            String orderBy = "news_insert_time desc limit " + mNewsNumForOffline;

            newsList = query(selection, new String[] {
                    channelName
            }, orderBy, null);
        }
        return newsList;
    }

    /**
     * Trims the channel to mHistoryNewsCacheLimit rows, which is 100 unless
     * setHistoryNewsCacheLimit changed it.
     */
    public void deleteRedundantIfExist(String channelName) {
        deleteRedundantIfExist(channelName, mHistoryNewsCacheLimit);
    }

    /**
     * Keeps the newest limit rows of one channel and deletes the rest, along with their cached
     * image files. A limit of zero or less, an empty name or a missing database does nothing.
     */
    private void deleteRedundantIfExist(String channelName, int limit) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        if (db != null && !TextUtils.isEmpty(channelName) && limit > 0) {
            String prefix = "delete from news_content";
            String selectPrefix = "select * from news_content";
            // 两处频道名条件的参数
            String[] args = new String[] {
                    channelName, channelName
            };

            // The outer condition is true only when the channel has more than limit rows, so a
            // channel at or under its limit matches nothing.
            String selectStatement = " where (select count(*) from news_content where "
                    + "news_channel_name=?)" + " > " + limit;
            // Builds "news_id in (select news_id ... order by news_insert_time desc limit (select
            // count(*) from news_content) offset N)". SQLite only accepts OFFSET after a LIMIT,
            // and the table's full row count serves as a limit that never cuts rows. For example,
            // with 130 rows in the channel and a limit of 100, the 30 oldest ids are selected.
            StringBuilder builder = new StringBuilder();
            builder.append("news_id").append(" in (").append("select ").append("news_id").append(" from ")
                    .append("news_content").append(" where ").append("news_channel_name").append("=?")
                    .append(" order by ").append("news_insert_time")
                    .append(" desc limit ").append("(select count(*) from ").append("news_content")
                    .append(") offset ").append(limit).append(")");
            // 把查询要删除的列表先查询出来
            String selectSql = selectPrefix + selectStatement + " and " + builder.toString();
            log("fetch news to be deleted: " + selectSql);
            // 先选中条件先获取要删除的数组，再去获取这些新闻的image的地址，然后在文件夹中删除图片
            List<NewsItem> newsItems = getRedundantNewsItems(selectSql, args);
            if (newsItems != null && newsItems.size() > 0) {
                deleteRedundantImages(newsItems);
            } else {
                log("no redundant news list");
            }

            // The delete reuses the same condition and arguments and runs whether or not any rows
            // or images were found.
            String rawSql = prefix + selectStatement + " and " + builder.toString();
            log("delete redundant history data rawSql = " + rawSql);
            db.execSQL(rawSql, args);
        }
    }

    /**
     * Returns null for a missing database or empty SQL; otherwise getNewsListFromCursor maps the
     * rows and closes the cursor.
     */
    private List<NewsItem> getRedundantNewsItems(String selectRawSql, String[] selectionArgs) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        if (db != null && !TextUtils.isEmpty(selectRawSql)) {
            Cursor cursor = db.rawQuery(selectRawSql, selectionArgs);
            return getNewsListFromCursor(cursor);
        }
        return null;
    }

    /**
     * Only files that exist are deleted; each path comes from getCachePath, as set in
     * getNewsListFromCursor.
     */
    private void deleteRedundantImages(List<NewsItem> newsItems) {
        if (newsItems != null && newsItems.size() > 0) {
            for (int i = 0; i < newsItems.size(); i++) {
                String filePath = newsItems.get(i).imagePath;
                if (FileUtils.fileExists(filePath)) {
                    log("delete image, title=" + newsItems.get(i).title + " imageFile=" + filePath);
                    FileUtils.deleteFile(filePath);
                }
            }
        }

    }

    /**
     * Returns the newest insert time in the channel; calculateInsertTime uses it to place a new
     * batch above what is already stored. An aggregate query always yields one row, and for a
     * channel with no rows the MAX is NULL; calculateInsertTime applies its fallback gap to any
     * value of 0 or less. An empty name or an exception gives the current time.
     */
    private long getTopInsertTime(String channelName) {
        long topInsertTime;
        if (!TextUtils.isEmpty(channelName)) {
            SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
            Cursor cursor = db.rawQuery("select MAX(news_insert_time) as news_insert_time"
                    + " from news_content where news_channel_name = ?", new String[] {
                    channelName
            });
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        topInsertTime = cursor.getLong(0);
                    } else {
                        topInsertTime = System.currentTimeMillis();
                    }
                    Logger.logDebug("tlrk", "topInsertTime=" + topInsertTime);
                    return topInsertTime;
                } catch (Exception e) {

                } finally {
                    cursor.close();
                }
            }
        }
        return System.currentTimeMillis();
    }

    /**
     * 获取下一条新闻，就是说只要比itemNews的插入时间靠前的新闻都算
     */
    public List<NewsItem> getNewsListByCategory(String categoryName, final NewsItem itemNews) {
        // Returns every row of the category whose insert time is strictly earlier than itemNews's,
        // newest first and with no limit, which pages backwards from a given item. Null input or
        // an empty name returns null.
        List<NewsItem> newsList = null;
        if (!TextUtils.isEmpty(categoryName) && itemNews != null) {
            String selection = "news_channel_name = ? and news_insert_time < ? ";
            String[] selectionArgs = new String[] {
                    categoryName, String.valueOf(itemNews.insertTime)
            };
            String orderBy = "news_insert_time desc";
            log("getNewsListByCategory after which title = " + itemNews.title);
            newsList = query(selection, selectionArgs, orderBy, null);
        }
        return newsList;
    }

    /**
     * Synchronizes on the class, not the instance, so it does not exclude the instance's
     * synchronized channel methods. It returns true only when insert yields a row id other than
     * -1; exceptions are logged and reported as false.
     */
    public synchronized static boolean insertNewsItem(SQLiteDatabase db, NewsItem newsItem) {
        if (newsItem == null || db == null)
            return false;
        boolean success = false;
        try {
            ContentValues values = new ContentValues();
            values.put("news_id", newsItem.newsId);
            values.put("news_channel_name", newsItem.channelName);
            values.put("news_click_num", newsItem.playCount);
            values.put("news_comments_num", newsItem.commentsNum);
            values.put("news_content", newsItem.content);
            values.put("news_favorite_num", newsItem.favoriteNum);
            values.put("news_hot_tag", newsItem.hotTag);
            values.put("news_itype", newsItem.iType);
            values.put("news_order_url", newsItem.orderUrl);
            values.put("news_url", newsItem.url);
            values.put("news_price", newsItem.price);
            values.put("news_reco_id", newsItem.recoId);
            values.put("news_reco_tag", newsItem.recoTag);

            values.put("news_related_query", newsItem.relatedQurey);
            values.put("news_share_num", newsItem.shareNum);
            values.put("news_snippet", newsItem.summary);
            values.put("news_source_mining", newsItem.sourceMining);
            values.put("news_src", newsItem.src);
            // A null image list is stored as an empty string, which parseJsonArrayStringToImages
            // reads back as null.
            values.put("news_image_path", parseImagesToJsonArrayString(newsItem.images));
            values.put("news_image_url", newsItem.imageUrl);
            values.put("news_sub_type", newsItem.subType);
            values.put("news_time", newsItem.time);
            values.put("news_title", newsItem.title);
            values.put("news_type", newsItem.type);

            // The insert time from calculateInsertTime is what the history, paging and trimming
            // queries sort on.
            values.put("news_insert_time", newsItem.insertTime);
            long id = db.insert("news_content", null, values);
            success = id != -1 ? true : false;
        } catch (Exception e) {
            Logger.logError(LOGCAT, "insertNewsItem failed title=" + newsItem.title + " id =" + newsItem.newsId);
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Each image becomes an object holding originalHeight, originalWidth and url, in list order. A
     * null list, or a JSONException at any point, gives an empty string rather than a partial
     * array.
     */
    public static String parseImagesToJsonArrayString(List<NewsItem.Image> images) {
        if (images == null)
            return "";
        String result = "";
        JSONArray jsonArray = new JSONArray();
        try {
            for (NewsItem.Image image : images) {
                JSONObject obj = new JSONObject();
                obj.put("originalHeight", image.originalHeight);
                obj.put("originalWidth", image.originalWidth);
                obj.put("url", image.url);
                jsonArray.put(obj);
            }
            result = jsonArray.toString();
        } catch (JSONException e1) {
        }
        return result;
    }

    /**
     * An empty string returns null, and so does a value starting with "/", which is not a JSON
     * array and is rejected before parsing.
     */
    public static List<NewsItem.Image> parseJsonArrayStringToImages(String jsonArrayString) {
        if (TextUtils.isEmpty(jsonArrayString)) {
            return null;
        }
        if (jsonArrayString.startsWith("/")) {
            return null;
        }
        List<NewsItem.Image> images = new ArrayList<NewsItem.Image>();
        try {
            JSONArray imageArray = new JSONArray(jsonArrayString);
            for (int i = 0; i < imageArray.length(); i++) {
                NewsItem.Image image = new NewsItem.Image();
                JSONObject object = (JSONObject) imageArray.get(i);
                // The casts expect the integer values that parseImagesToJsonArrayString wrote; a
                // JSON value of any other type fails the cast, and that failure is not a
                // JSONException.
                image.originalHeight = (Integer) object.get("originalHeight");
                image.originalWidth = (Integer) object.get("originalWidth");
                image.url = object.getString("url");
                images.add(image);
            }
        } catch (JSONException e) {
            Logger.logError(LOGCAT, "System.err.json=" + jsonArrayString);
            e.printStackTrace();
        }

        return images;
    }

    /**
     * 将新闻列表存入本地缓存中,保存
     *
     * @param newsList 获取的按照时间排序的新闻列表
     * @param channel  所要缓存的新闻频道
     */
    public boolean saveRefreshData(List<NewsItem> newsList, String channel) {
        // Inserts each item on its own with no transaction, so one failed row does not stop the
        // others or undo earlier ones. Returns true only if every insert succeeded, and false for
        // a null list; with no database each insert fails, so a non-empty list also returns false.
        boolean success = false;
        if (newsList != null) {
            log("saveRefreshData category=" + channel + " news item size = " + newsList.size());
            SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
            success = true;
            for (int i = 0; i < newsList.size(); i++) {
                if (!insertNewsItem(db, newsList.get(i))) {
                    success = false;
                	Logger.logDebug("hello-tlrk", newsList.get(i).title +" insert faild");
                }
            }
        }
        return success;

    }

    /**
     * 根据频道名去请求新闻
     */
    public JSONObject postFetchNewsItemListByChannel(String channel) throws IOException, JSONException {
        // Uses the default count of 20 articles.
        return postFetchNewsItemListByChannel(channel, DEFAULT_RESULT_NUM);
    }

    private String markUpRelativeUrl(int resultNum, String uid, String itemId) {
        String url = FETCH_RELATIVE_NEWS_BASE_URL + "&result_num=" + resultNum;
        url += "&uid=" + uid;
        url += "&itemid=" + itemId;
        return url;
    }

    /**
     * Posts a related news request for itemId and returns the parsed response, or null when the
     * uid or itemId is empty, the response fails or the body is empty. uid is checked here but is
     * not put in the request body. The category defaults to "news".
     */
    private JSONObject postFetchRelativeNewsInner(int resultNum, String uid, String itemId, String category)
            throws IOException, JSONException {
        JSONObject relativeObj = null;
        if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(itemId)) {
            JSONObject params = getBaseRequestJson();
            params.put("type_name", TextUtils.isEmpty(category) ? "news" : category);
            params.put("item_id", itemId);
            params.put("distance", RELATIVE_NEWS_OFFSET);
            params.put("count", resultNum);

            Response response = HttpClient.post(FETCH_RELATIVE_NEWS_BASE_URL, "application/json",
                    params.toString().getBytes());
            if (response != null && response.isSuccessful()) {
                String rawJson = response.body().string();
                if (!TextUtils.isEmpty(rawJson)) {
                    relativeObj = new JSONObject(rawJson);
                }
            } else {
                if (response != null) {
                    // A failed response's body is closed here because it is never read; a
                    // successful body is consumed by string().
                    response.body().close();
                }
                log("postFetchRelativeNewsList, post response not successful");
            }
            return relativeObj;
        }
        return null;
    }

    /**
     * Returns a JSON array string of related articles with src, formatted time, title, image and
     * item_id; it returns null when the inputs are empty or the request gives nothing. IOException
     * and JSONException pass to the caller.
     */
    public String postFetchRelativeNews(int resultNum, String uid, String itemId, String category) throws IOException,
            JSONException {
        String result = null;
        if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(itemId)) {
            JSONObject relativeJsonObj = postFetchRelativeNewsInner(resultNum, uid, itemId, category);
            if (relativeJsonObj != null) {
                // A null category makes getTopInsertTime skip the database, so insert times start
                // from the current time, and channelName stays null because these items are not
                // cached.
                List<NewsItem> list = parseForNewsItemList(relativeJsonObj, null);
                result = convertRelativeListToString(list);
            }
        }
        return result;
    }

    /**
     * Each item's time must be a string of epoch milliseconds; it is formatted as "yyyy-MM-dd
     * HH:mm:ss" in the device's time zone. A non-numeric time throws NumberFormatException, which
     * is not caught here. A null list gives "[]".
     */
    private String convertRelativeListToString(List<NewsItem> list) throws JSONException {
        JSONArray relatedJsonArray = new JSONArray();
        if (list != null) {
            for (NewsItem newsItem : list) {
                JSONObject obj = new JSONObject();
                long gmtTime = Long.parseLong(newsItem.time);
                CharSequence charSequence = DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date(gmtTime));
                String time = charSequence.toString();
                obj.put(RELATIVE_NEWS_ITEM_SRC, newsItem.src);
                obj.put(RELATIVE_NEWS_ITEM_TIME, time);
                obj.put(RELATIVE_NEWS_ITEM_TITLE, newsItem.title);
                obj.put(RELATIVE_NEWS_ITEM_IMAGE, newsItem.imageUrl);
                obj.put(RELATIVE_NEWS_ITEM_ITEM_ID, newsItem.newsId);
                relatedJsonArray.put(obj);
            }
        }
        return relatedJsonArray.toString();
    }

    /**
     * 在用户频道中按名称查找频道，并请求该频道的新闻
     */
    public JSONObject postFetchNewsItemListByChannel(String channel, int resultNum) throws IOException, JSONException {
        // Looks up the channel by exact name among the user-selected channels and fetches its
        // articles. The loop does not stop at a match, so with duplicate names the last one wins.
        // It returns null when no channel list is available or no name matches.
        JSONObject resultObj = null;
        ChannelItem channelItem = null;
        List<ChannelItem> channels = getChannelList(true);
        if (channels == null) {
            return resultObj;
        }
        for (ChannelItem item : channels) {
            if (channel.equals(item.name)) {
                channelItem = item;
            }
        }
        if (channelItem != null) {
            resultObj = postFetchNewsItemListByChannel(channelItem, resultNum);
        }
        return resultObj;
    }

    /**
     * Returns null without a request when there is no network. The body carries the channel's
     * type_name, id, name and the count; a failed response is closed and gives null, and an empty
     * body also gives null.
     */
    public JSONObject postFetchNewsItemListByChannel(ChannelItem channelItem, int resultNum) throws IOException,
            JSONException {
        JSONObject resultObj = null;
        if (NetworkUtils.isNetworkAvailable()) {
            JSONObject params = getBaseRequestJson();
            params.put("type_name", channelItem.type_name);
            params.put("category_id", channelItem.id);
            params.put("category_name", channelItem.name);
            params.put("count", resultNum);

            Response response = HttpClient.post(NEWS_REQUEST_BASE_URL, "application/json",
                    params.toString().getBytes());
            if (response != null && response.isSuccessful()) {
                String rawJson = response.body().string();
                log(rawJson);
                if (!TextUtils.isEmpty(rawJson)) {
                    resultObj = new JSONObject(rawJson);
                }
            } else {
                if (response != null) {
                    response.body().close();
                }
                log("postFetchNewsItemListByChannel, post response not successful");
            }
            return resultObj;
        }
        return null;
    }

    /**
     * 根据itemId去请求内容
     */
    private JSONObject postFetchDetails(String itemId) throws IOException, JSONException {
        // Fetches one article's detail JSON by item_id, following the same pattern: null when
        // offline, on a failed response or on an empty body.
        JSONObject content = null;
        if (NetworkUtils.isNetworkAvailable()) {
            JSONObject params = getBaseRequestJson();
            params.put("item_id", itemId);
            Response response = HttpClient.post(FETCH_DETAILS_BASE_URL, "application/json",
                    params.toString().getBytes());
            if (response != null && response.isSuccessful()) {
                String rawJson = response.body().string();
                if (!TextUtils.isEmpty(rawJson)) {
                    content = new JSONObject(rawJson);
                }
            } else {
                if (response != null) {
                    response.body().close();
                }
                log("postFetchDetails, post response not successful");
            }
            return content;
        }
        return null;
    }

    /**
     * 解析详情json数据，生成图文混排的内容
     */
    private DetailWithImgInfo parseForDetailsContent(JSONObject jsonObj, DetailNewsItem detail) throws JSONException {
        // Parsing fails soft: a null or unparseable detail object gives null instead of an empty
        // result.
        if (jsonObj != null) {
            NewsDetailInfo info = makeUpDetailsInfo(jsonObj, detail);
            if (info != null) {
                return generateNewDetailContent(info);
            }
        }
        return null;
    }

    /**
     * 生成新的图文混排
     */
    private DetailWithImgInfo generateNewDetailContent(NewsDetailInfo info) {
        // Builds HTML from the detail items in order: each text item becomes an HTML-encoded
        // paragraph and each image an img tag, while the image URLs are also collected in the same
        // order. For example, [text "a<b", image u] gives "<p>a&lt;b</p><img src=\"u\"/>" and the
        // list [u]. Items of any other type are skipped.
        DetailWithImgInfo imgInfo = null;
        if (info != null) {
            imgInfo = new DetailWithImgInfo();
            StringBuffer content = new StringBuffer();
            LinkedList<String> imgList = new LinkedList<String>();
            List<NewsDetailInfo.BaseContentItem> contentItems = info.content;
            for (int i = 0; i < contentItems.size(); i++) {
                NewsDetailInfo.BaseContentItem item = contentItems.get(i);
                if (item instanceof NewsDetailInfo.TextContentItem) {
                    content.append("<p>" + TextUtils.htmlEncode(item.value == null ? "" : item.value) + "</p>");
                } else if (item instanceof NewsDetailInfo.ImageContentItem) {
                    NewsDetailInfo.ImageContentItem imgItem = (NewsDetailInfo.ImageContentItem) item;
                    StringBuffer imgUrl = new StringBuffer();
                    String url = imgItem.getRealImageUrl(imgItem.url, 0);

                    imgUrl = imgUrl.append("<img src=\"" + TextUtils.htmlEncode(url == null ? "" : url) + "\"");
                    content.append(imgUrl.append("/>"));
                    // The list gets the raw URL, not the encoded form used in the tag, and a null
                    // URL is added as null.
                    imgList.add(url);

                }
            }
            imgInfo.content = content.toString();
            imgInfo.mImgList = imgList;
        }
        return imgInfo;
    }

    /**
     * Returns info only when the response code is 0 and the type is 0; any other code or type
     * gives null. As a side effect it writes share_url into the caller's detail object. A missing
     * code reads as 0 through optInt.
     */
    private NewsDetailInfo makeUpDetailsInfo(JSONObject jsonObj, DetailNewsItem detail) throws JSONException {
        NewsDetailInfo newsInfo = null;
        if (jsonObj != null) {
            int code = jsonObj.optInt("code");
            if (code == 0) {
                int type = jsonObj.optInt("type");
                JSONObject jsonData = jsonObj.optJSONObject("data");
                JSONObject imgJsonObj;
                NewsDetailInfo info;
                switch (type) {
                    case 0:
                        info = new NewsDetailInfo();
                        info.itemId = jsonData.optString("item_id");
                        info.type_name = jsonData.optString("type_name");
                        info.publishTime = jsonData.optLong("time");
                        info.source = jsonData.optString("source");
                        info.title = jsonData.optString("title");

                        detail.url = jsonData.optString("share_url");
                        info.content = new ArrayList<NewsDetailInfo.BaseContentItem>();
                        JSONArray array = jsonData.optJSONArray("content");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject subJsonObj = array.getJSONObject(i);
                            // The id is the position in the server's content array, so a skipped
                            // item leaves a gap: for content [text, video, image] the ids are "0"
                            // and "2".
                            String id = i + "";
                            String typeName = subJsonObj.optString("type");
                            String value = subJsonObj.optString("text");
                            NewsDetailInfo.BaseContentItem contentItem = null;
                            if ("text".equals(typeName)) {
                                contentItem = new NewsDetailInfo.TextContentItem(id, value);
                            } else if ("image".equals(typeName)) {
                                NewsDetailInfo.ImageContentItem imgItem = new NewsDetailInfo.ImageContentItem(id, value);
                                contentItem = imgItem;
                                imgJsonObj = subJsonObj.optJSONObject("image");
                                imgItem.originalHeight = imgJsonObj.optInt("height");
                                imgItem.originalWidth = imgJsonObj.optInt("width");
                                imgItem.url = imgJsonObj.optString("url");
                            }
                            if (contentItem != null) {
                                info.content.add(contentItem);
                            }
                        }

                        newsInfo = info;
                        break;
                }
            }
        }
        return newsInfo;
    }

    /**
     * 根据item信息去请求内容
     */
    public DetailWithImgInfo postGetDetailContent(DetailNewsItem item) throws IOException, JSONException {
        // Fetches the detail and turns it into HTML; as a side effect the item's url is replaced
        // by the response's share_url. It returns null for a null item, no network or a failed
        // request.
        if (item != null) {
            JSONObject jsonObj = postFetchDetails(item.itemId);
            if (jsonObj != null) {
                return parseForDetailsContent(jsonObj, item);
            }
        }
        return null;
    }

    /**
     * 解析新闻列表的json数据，将其转化成新闻条目列表
     */
    public List<NewsItem> parseForNewsItemList(JSONObject jsonObj, String categoryName) throws JSONException {
        // Returns null unless the response code is 0; a missing code counts as 0 through optInt.
        // The "data" array is required, and so is each item's "images" array: getJSONArray throws
        // if either is missing, which aborts the whole batch.
        List<NewsItem> list = null;

        if (jsonObj != null) {
            int code = jsonObj.optInt("code");
            if (code == 0) {
                list = new ArrayList<NewsItem>();
                JSONArray array = jsonObj.getJSONArray("data");
                // The channel's newest stored insert time is read once for the whole batch, so
                // every item is placed relative to the same base.
                long topInsertTime = getTopInsertTime(categoryName);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject subJsonObj = array.getJSONObject(i);
                    NewsItem item = new NewsItem();

                    item.channelName = categoryName;
                    item.newsId = subJsonObj.optString("item_id");
                    item.type = subJsonObj.optString("type_name");
                    item.recoId = subJsonObj.optString("recommend_id");
                    item.title = subJsonObj.optString("title");
                    item.time = subJsonObj.optString("time");
                    item.summary = subJsonObj.optString("summary");
                    item.src = subJsonObj.optString("source");
                    item.hotTag = subJsonObj.optInt("tag");
                    item.playCount = subJsonObj.optInt("play_count");
                    JSONArray imgArray = subJsonObj.getJSONArray("images");
                    // Images here are plain URL strings, so the list image URL and cache path are
                    // derived from those URLs through the NewsItem helpers.
                    item.images = fillItemImages(imgArray);
                    item.imageUrl = item.getListImageUrl();
                    item.imagePath = item.getCachePath();
                    item.commentsNum = subJsonObj.optInt("comment_count");
                    item.videos = fillVideos();
                    // The item's position in the response decides its insert time, so response
                    // order becomes display order: index 0 gets the largest time.
                    item.insertTime = calculateInsertTime(topInsertTime, array.length(), i);
                    list.add(item);
                }
            }
        }
        return list;
    }

    /**
     * Turns an array of URL strings into images that carry only a url. An empty array gives null;
     * if a JSONException occurs partway, the images read before it are kept.
     */
    private List<NewsItem.Image> fillItemImages(JSONArray imgArray) {
        String value = null;
        List<NewsItem.Image> images = null;
        if (imgArray.length() == 0) {
            return null;
        } else {
            images = new ArrayList<NewsItem.Image>();
            try {
                for (int i = 0; i < imgArray.length(); i++) {
                    value = imgArray.getString(i);
                    NewsItem.Image image = new NewsItem.Image();
                    image.url = value;
                    images.add(image);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return images;
    }

    /**
     * Reads image objects that carry format, width, height, type, url and a layout array. Every
     * key is required through get*, so one missing key throws and no list is returned. Each
     * image's layouts end up in imageLayouts, which getSmallestLayout picks from.
     */
    private List<NewsItem.Image> fillImages(JSONArray imgArray) throws JSONException {
        List<NewsItem.Image> images = null;
        if (imgArray == null || TextUtils.isEmpty(imgArray.toString()) || imgArray.length() <= 0) {
            return null;
        } else {
            images = new ArrayList<NewsItem.Image>();
            for (int i = 0; i < imgArray.length(); i++) {
                NewsItem.Image image = new NewsItem.Image();
                JSONObject subJsonObj = imgArray.getJSONObject(i);
                image.format = subJsonObj.getString("format");
                image.originalWidth = subJsonObj.getInt("width");
                image.originalHeight = subJsonObj.getInt("height");
                image.type = subJsonObj.getString("type");
                image.url = subJsonObj.getString("url");
                // 尺寸不同的图片
                JSONArray layoutArray = subJsonObj.getJSONArray("layout");
                List<NewsItem.ImageLayout> layouts = new ArrayList<NewsItem.ImageLayout>();
                if (layoutArray == null || layoutArray.length() <= 0) {

                } else {
                    for (int j = 0; j < layoutArray.length(); j++) {
                        JSONObject subJson = layoutArray.getJSONObject(j);
                        NewsItem.ImageLayout layout = new NewsItem.ImageLayout();
                        layout.layoutId = subJson.getString("id");
                        layout.layoutHeight = subJson.getInt("height");
                        layout.layoutWidth = subJson.getInt("width");
                        layouts.add(layout);
                    }
                }
                image.imageLayouts = layouts;
                images.add(image);
            }
        }
        return images;
    }

    /**
     * 视频信息暂不解析，始终返回null
     */
    private List<NewsItem.Video> fillVideos() {

        // Videos are not parsed, so every parsed item has null videos.
        return null;
    }

    private void log(String content) {
        Logger.logDebug(LOGCAT, content);
    }

    /**
     * 获取主页新闻缩略图的url
     */
    public String getNewsItemImageUrl(NewsItem itemNews) {
        // Builds a thumbnail URL from the first image's narrowest layout as FETCH_IMAGE_BASE_URL
        // plus that layout's id. It returns null when there are no images, the first image is
        // null, or it has no layouts.
        String imageUrl = null;
        if (itemNews != null && itemNews.images != null && itemNews.images.size() > 0) {
            NewsItem.Image image = itemNews.images.get(0);
            if (image != null) {
                NewsItem.ImageLayout imageLayout = getSmallestLayout(image.imageLayouts);
                if (imageLayout != null) {
                    Logger.logDebug("hello-world", "layout width=" + imageLayout.layoutWidth);
                    imageUrl = FETCH_IMAGE_BASE_URL + imageLayout.layoutId;
                    Logger.logDebug("hello-world", "title=" + itemNews.title + " ---imageUrl=" + imageUrl);
                }
            }
        }
        return imageUrl;
    }

    /**
     * Returns the layout with the smallest width, or null for a null or empty list. The strict
     * comparison keeps the first of equal widths: for widths [300, 120, 120] the layout at index 1
     * is chosen.
     */
    private NewsItem.ImageLayout getSmallestLayout(List<NewsItem.ImageLayout> imageLayouts) {
        NewsItem.ImageLayout provide = null;
        if (imageLayouts != null && imageLayouts.size() > 0) {
            int width = Integer.MAX_VALUE;
            for (int i = 0; i < imageLayouts.size(); i++) {
                if (width > imageLayouts.get(i).layoutWidth) {
                    width = imageLayouts.get(i).layoutWidth;
                    provide = imageLayouts.get(i);
                }
            }
        }
        return provide;
    }

    /**
     * 解析服务器返回的频道json，服务端数据较新时用其刷新本地频道
     */
    public boolean dealWithRemoteChannelData(String remoteData) {
        // Handles the server's sync payload. A missing or 0 version returns true with no change.
        // For version 1 the local table is rewritten only when the server's update_time is
        // strictly newer. Any other version, empty input or a JSONException gives false.
        boolean success = true;
        if (!TextUtils.isEmpty(remoteData)) {
            try {
                JSONObject jsonObject = new JSONObject(remoteData);
                int version = jsonObject.optInt("version");
                if (version == 0) {
                    return success;
                } else if (version == 1) {
                    long serverUpdateTime = jsonObject.optLong("update_time");
                    // getLocalChannelUpdateTime returns -1 when there are no rows, so any server
                    // time of zero or more counts as newer.
                    long localUpdateTime = getLocalChannelUpdateTime();
                    Logger.logDebug(
                            "NewsChannelSyncer",
                            "serverUpdateTime = "
                                    + DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date(serverUpdateTime)).toString()
                                    + " localUpdateTime="
                                    + DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date(localUpdateTime)).toString());
                    if (serverUpdateTime <= localUpdateTime) {
                        Logger.logDebug("NewsChannelSyncer", "serverUpdateTime <= localUpdateTime, give up refreshing");
                        return success;
                    }
                    Logger.logDebug("NewsChannelSyncer",
                            "serverUpdateTime > localUpdateTime, prepare to refresh using server data...");
                    // The data array is required here; a missing one throws and is reported as
                    // false.
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    return refreshLocalWithRemoteData(jsonArray, serverUpdateTime);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }

        }
        return false;
    }

    /**
     * Reorders local channels to match the server list. Server ids that exist locally become
     * selected, in server order, with the server's fixed flag; server ids unknown locally are
     * ignored; the remaining local channels become unselected and are numbered from 0. For
     * example, local ids {1,2,3,4} and server [3,1,9] give selected 3 then 1, and unselected 2
     * then 4. An empty array gives false.
     */
    private boolean refreshLocalWithRemoteData(JSONArray jsonArray, long updateTime) {
        boolean success = false;
        if (jsonArray != null && jsonArray.length() > 0) {
            try {
                List<ChannelItem> newChannelList = new ArrayList<ChannelItem>();
                List<ChannelItem> localList = getChannelList();
                ChannelItem channelItem;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    channelItem = findItemById(localList, object.optInt("id"));
                    if (channelItem == null) {
                        continue;
                    }
                    channelItem.isFixed = object.optBoolean("fixed");
                    channelItem.updateTime = updateTime;
                    newChannelList.add(channelItem);
                    // The same instance that findItemById returned is removed, so once the loop
                    // ends localList holds only the channels the server left out.
                    localList.remove(channelItem);
                }

                for (int i = 0; i < newChannelList.size(); i++) {
                    newChannelList.get(i).order = i;
                    newChannelList.get(i).isUserSelected = true;
                }

                for (int i = 0; i < localList.size(); i++) {
                    localList.get(i).isUserSelected = false;
                    localList.get(i).order = i;
                }
                List<ChannelItem> channelList = new ArrayList<ChannelItem>();
                channelList.addAll(newChannelList);
                channelList.addAll(localList);
                // Every row is written with the server's update time, so a later payload with the
                // same time fails the strictly-newer check in dealWithRemoteChannelData.
                if (clearNewsChannel() && insertChannelList(channelList, updateTime)) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    /**
     * Linear search that returns the first channel with the id, or null.
     */
    private ChannelItem findItemById(List<ChannelItem> localList, int id) {
        for (ChannelItem item : localList) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * Deletes every channel row; true means a database was there, not that any rows existed.
     */
    private boolean clearNewsChannel() {
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        if (db != null) {
            String sql = "delete from news_channel_ex";
            db.execSQL(sql);
            return true;
        }
        return false;

    }

    /**
     * Reads the update time from the row with channel_id 1 as the time of the whole table, which
     * holds because insertChannelList writes one time to every row. It is -1 when that row is
     * missing or no database is open.
     */
    private long getLocalChannelUpdateTime() {
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        long updateTime = -1;
        if (db != null) {
            String sql = "select channel_update_time from news_channel_ex where channel_id = 1";
            Cursor c = db.rawQuery(sql, null);
            if (c != null) {
                try {
                    if (c.moveToNext())
                        updateTime = c.getLong(c.getColumnIndex("channel_update_time"));
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
        }
        return updateTime;

    }

    /**
     * Builds the upload payload: version 1, an update_time, and the user-selected channels with
     * id, fixed, type_name, name and column. When the channel table is empty, getUserChannelList
     * returns ChannelManager's defaults, so those are uploaded.
     */
    public String getUploadChannelDataFromLocal() {
        String result = null;
        try {
            String uid = AccountManager.getInstance().getUserId();
            JSONObject syncObject = new JSONObject();
            syncObject.put("version", 1);
            // When no modification time is stored for this user, the current time is used.
            long updateTime = PreferenceUtils.getPreferences(AppContext.getAppContext()).getLong(
                    uid + CHANNEL_MODIFIED_TIME, System.currentTimeMillis());
            // The -1 that mergeChannelData stores after the first channel load is replaced by the
            // current time here.
            syncObject.put("update_time",
                    updateTime == -1 ? System.currentTimeMillis() : updateTime);
            List<ChannelItem> userList = getUserChannelList();
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < userList.size(); i++) {
                JSONObject object = new JSONObject();
                ChannelItem channelItem = userList.get(i);
                object.put("id", channelItem.id);
                object.put("fixed", channelItem.isFixed);
                object.put("type_name", channelItem.type_name);
                object.put("name", channelItem.name);
                object.put("column", channelItem.column);
                jsonArray.put(i, object);
            }
            syncObject.put("data", jsonArray);
            result = syncObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;

    }

    /**
     * Runs the channel request on BackgroundExecutor and returns at once. Unchanged data counts as
     * success, and a successful HTTP response always leads to a GetNewsChannelEvent; a successful
     * outcome also starts the "news_channel_sync" sync. A failed response only has its body
     * closed, and a null response does nothing, so in either case no event is posted.
     */
    public void getNewsChannelFromRemote() {
        BackgroundExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                Response response = HttpClient.post(
                        NEWS_REQUEST_CHANNEL_URL, "application/json", getBaseRequestJson().toString().getBytes());
                if (response != null && response.isSuccessful()) {
                    boolean success = false;
                    try {
                        String rawJson = response.body().string();
                        log(rawJson);
                        if (isChannelChanged(rawJson)) {
                            success = handleChannelResult(rawJson);
                        } else {
                            success = true;
                        }
                    } catch (IOException e) {
                        success = false;
                        e.printStackTrace();
                    } finally {
                        // Posted in finally so listeners hear the outcome even after an
                        // IOException while reading the body.
                        MxBusProvider.getInstance().post(new GetNewsChannelEvent(success));
                    }
                    if (success) {
                        SyncManager.getInstance().syncNow("news_channel_sync");
                    }

                } else if (response != null) {
                    try {
                        response.body().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * Compares the MD5 of the whole raw response with the hash stored for the current user; any
     * byte change, or no stored hash, counts as changed. As a side effect it sets remoteMd5, which
     * mergeChannelData saves later.
     */
    private boolean isChannelChanged(String remoteData) {
        String localMd5 = PreferenceUtils.getPreferences(AppContext.getAppContext()).getString(
                (AccountManager.getInstance().getUserId()) + KEY_NEWS_CHANNEL_MD5, "");

        remoteMd5 = CryptoUtils.md5Hex(remoteData);
        return !localMd5.equals(remoteMd5);

    }

    /**
     * True only when the code is 0 and data is non-empty, and then only after the merge has run.
     * Whether the merge's database rewrite succeeded does not change the result.
     */
    private boolean handleChannelResult(String rawJson) {
        boolean success = false;
        try {
            JSONObject object = new JSONObject(rawJson);
            int code = object.optInt("code");
            if (code == 0) {
                JSONArray jsonArray = object.optJSONArray("data");
                if (jsonArray.length() == 0) {
                    return success;
                }
                mergeChannelData(jsonArray);
                success = true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Merges the server channel list into the table. On first use (an empty table) the list is
     * split by position into selected and unselected channels and written with update time 0.
     * Otherwise local channels keep their selection, order and fixed state; new server channels
     * are added as unselected and not fixed; local channels the server no longer lists are
     * dropped. The MD5 is saved only after a successful rewrite, so a failed write lets the next
     * fetch try again.
     */
    private void mergeChannelData(JSONArray jsonArray) {
        List<ChannelItem> remoteItemList = new ArrayList<ChannelItem>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject object;
            try {
                // A malformed entry is skipped alone instead of discarding the whole list.
                object = jsonArray.getJSONObject(i);
                ChannelItem channelItem = new ChannelItem();
                channelItem.id = object.optInt("id");
                channelItem.type_name = object.optString("type_name");
                channelItem.name = object.optString("name");
                channelItem.column = object.optInt("column");
                remoteItemList.add(channelItem);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!isChannelDataExistInDB()) {
            handleRemoteListUserSelected(remoteItemList);
            // Update time 0 is lower than any positive server update_time, so the next
            // dealWithRemoteChannelData comparison is won by the server.
            if (clearNewsChannel() && insertChannelList(remoteItemList, 0)) {
                PreferenceUtils.getPreferences(AppContext.getAppContext()).edit()
                        .putString(AccountManager.getInstance().getUserId() + KEY_NEWS_CHANNEL_MD5, remoteMd5)
                        .apply();
            }
            // Non-anonymous accounts get their channel data marked as modified for sync; on first
            // load the stored modification time is -1, which getUploadChannelDataFromLocal turns
            // into the current time.
            if (!AccountManager.getInstance().isOnlineAnonymous()) {
                SyncPrefs.setModified(true, "pref_news_channel_data_modified");
                NewsDataHelper.getInstance().setChannelModifiedTime(-1);
            }
            return;
        }
        log("already init");
        // Reuses the table's existing update time, so after the merge dealWithRemoteChannelData
        // compares against the same value as before.
        long time = getLocalChannelUpdateTime();
        List<ChannelItem> localList = getChannelList();
        for (ChannelItem item : remoteItemList) {
            if (!existInList(localList, item)) {
                item.isUserSelected = false;
                item.updateTime = time;
                item.isFixed = false;
                localList.add(item);
            }
        }
        // A copy is iterated so that removing from localList does not disturb the loop.
        List<ChannelItem> copy = new ArrayList<ChannelItem>(localList);
        for (int i = 0; i < copy.size(); i++) {
            ChannelItem item = copy.get(i);
            if (!existInList(remoteItemList, item)) {
                localList.remove(item);
            }
        }

        // Selected channels are written before unselected ones; their stored order values are kept
        // as they were, not renumbered.
        List<ChannelItem> selectedList = getUserList(localList, true);
        List<ChannelItem> unSelectedList = getUserList(localList, false);
        List<ChannelItem> finalList = new ArrayList<ChannelItem>();
        finalList.addAll(selectedList);
        finalList.addAll(unSelectedList);
        if (clearNewsChannel() && insertChannelList(finalList, time)) {
            PreferenceUtils.getPreferences(AppContext.getAppContext()).edit()
                    .putString(AccountManager.getInstance().getUserId() + KEY_NEWS_CHANNEL_MD5, remoteMd5)
                    .apply();
        }
        if (!AccountManager.getInstance().isOnlineAnonymous()) {
            SyncPrefs.setModified(true, "pref_news_channel_data_modified");
            NewsDataHelper.getInstance().setChannelModifiedTime(time);
        }

    }

    /**
     * Filters by selection flag and keeps the input order.
     */
    private List<ChannelItem> getUserList(List<ChannelItem> localList, boolean userSelected) {
        List<ChannelItem> result = new ArrayList<ChannelItem>();
        for (ChannelItem channelItem : localList) {
            if (channelItem.isUserSelected == userSelected) {
                result.add(channelItem);
            }
        }
        return result;
    }

    /**
     * Channels are matched by id only; names and other fields are ignored.
     */
    private boolean existInList(List<ChannelItem> newsChannelList, ChannelItem item) {
        for (ChannelItem channelItem : newsChannelList) {
            if (channelItem.id == item.id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads every row whatever its selection flag, without the synchronized lock, the mismatch
     * check or the ChannelManager fallback of getChannelList(boolean). It returns an empty list,
     * not null, when no database is open.
     */
    private List<ChannelItem> getChannelList() {
        List<ChannelItem> newsChannelList = new ArrayList<ChannelItem>();
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        if (db != null) {
            String sql = "select * from news_channel_ex";
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ChannelItem channelItem = new ChannelItem();
                    channelItem.id = cursor.getInt(cursor.getColumnIndex("channel_id"));
                    channelItem.name = cursor.getString(cursor.getColumnIndex("channel_name"));
                    channelItem.isFixed = cursor.getInt(cursor.getColumnIndex("channel_is_fixed")) == 1 ? true
                            : false;
                    channelItem.order = cursor.getInt(cursor.getColumnIndex("channel_order"));
                    channelItem.isUserSelected = cursor.getInt(cursor.getColumnIndex("channel_user_selected")) == 1 ? true
                            : false;
                    channelItem.type_name = cursor.getString(cursor.getColumnIndex("channel_type_name"));

                    channelItem.column = cursor.getInt(cursor.getColumnIndex("channel_column"));

                    if (ChannelItem.isDefaultSelectedItem(channelItem)) {
                        channelItem.isSelected = true;
                    }

                    newsChannelList.add(channelItem);
                }
                cursor.close();
            }
        }
        return newsChannelList;
    }

    /**
     * Positions 0–9 become selected with orders 0–9; later positions become unselected, numbered
     * again from 0. For 13 channels, indices 10–12 get orders 0–2. In both groups only a channel
     * named "推荐" is fixed.
     */
    private void handleRemoteListUserSelected(List<ChannelItem> itemList) {
        for (int i = 0; i < itemList.size(); i++) {
            if (i < NEWS_USER_CHANNEL_DEFAULT_NUM) {
                itemList.get(i).order = i;
                itemList.get(i).isFixed = "推荐".equals(itemList.get(i).name) ? true : false;
                itemList.get(i).isUserSelected = true;
            } else {
                itemList.get(i).order = i - NEWS_USER_CHANNEL_DEFAULT_NUM;
                itemList.get(i).isFixed = "推荐".equals(itemList.get(i).name) ? true : false;
                itemList.get(i).isUserSelected = false;
            }
        }
    }

    /**
     * Sent as "os" and "app_id" in every request body.
     */
    private static final int OS_TYPE = 1;
    private static final int NEWS_MXTHON_APP_ID = 100003;

    /**
     * Every request body wraps device and account fields in an "app" object. The app object is put
     * into the outer object before it is filled; this works because put keeps a reference to it,
     * not a copy. On a JSONException the method returns null instead of a partial object.
     */
    public JSONObject getBaseRequestJson() {
        JSONObject jsonObject = new JSONObject();
        JSONObject app = new JSONObject();
        try {
            jsonObject.put("app", app);
            app.put("device_id", getDeviceId());
            app.put("IMEI", AppConfig.imei);
            // Anonymous users are identified by the cloud device id, and signed-in users by their
            // account id.
            app.put("user_id", AccountManager.getInstance().isOnlineAnonymous() ? AppConfig.getCloudDeviceId()
                    : AccountManager.getInstance().getUserId());
            app.put("app_id", NEWS_MXTHON_APP_ID);
            app.put("os", OS_TYPE);
            app.put("os_version", AppConfig.ANDROID_VERSION);
            app.put("channel", AppConfig.channelId);
            app.put("model", AppConfig.PHONE_MODEL);
            app.put("network", NetworkUtils.getNetworkType());
        } catch (JSONException e) {
            e.printStackTrace();
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * Uses the same anonymous test as user_id: the cloud device id when anonymous, otherwise the
     * online user's device field.
     */
    private String getDeviceId() {
        if (AccountManager.getInstance().isOnlineAnonymous()) {
            return AppConfig.getCloudDeviceId();
        } else {
            return AccountManager.getInstance().getOnlineUser().device;
        }
    }

    /**
     * Undoes the bus registration made in the constructor; the instance itself stays in place.
     */
    public void onDestroy() {
        MxBusProvider.getInstance().unregister(this);
    }

    /**
     * Stored under a key that includes the current user id, so each account keeps its own value;
     * -1 marks "use the current time" for getUploadChannelDataFromLocal.
     */
    public void setChannelModifiedTime(long updateTime) {
        String uid = AccountManager.getInstance().getUserId();
        PreferenceUtils.putLong(AppContext.getAppContext(), uid + CHANNEL_MODIFIED_TIME, updateTime);
    }

    /**
     * Picks the largest unit that fits and truncates by integer division, using 30-day months and
     * 360-day years. For example, 150 minutes gives 2 hours, and 1500 minutes (at least 1440)
     * gives 1 day. Any value below 1, including a negative one, gives the "just now" string.
     */
    public static String gapToDesc(long gapTimeInMinutes) {
        Logger.logDebug("tlrk", "gapTimeInMinutes = " + gapTimeInMinutes);
        String displayStyle;
        if (gapTimeInMinutes < 1) {
            displayStyle = AppContext.getString(R.string.news_update_time_just_now);
        } else if (gapTimeInMinutes < 60) {
            displayStyle = String.format(AppContext.getString(R.string.news_update_time_minutes_ago), gapTimeInMinutes);
        } else if (gapTimeInMinutes < 60 * 24) {
            gapTimeInMinutes /= 60;
            displayStyle = String.format(AppContext.getString(R.string.news_update_time_hours_ago), (int) (gapTimeInMinutes));
        } else if (gapTimeInMinutes < 60 * 24 * 30) {
            gapTimeInMinutes /= 60 * 24;
            displayStyle = String.format(AppContext.getString(R.string.news_update_time_days_ago), (int) gapTimeInMinutes);
        } else if (gapTimeInMinutes < 60 * 24 * 30 * 12) {
            gapTimeInMinutes /= 60 * 24 * 30;
            displayStyle = String.format(AppContext.getString(R.string.news_update_time_mouths_ago), (int) gapTimeInMinutes);
        } else {
            gapTimeInMinutes /= 60 * 24 * 30 * 12;
            displayStyle = String.format(AppContext.getString(R.string.news_update_time_years_ago), (int) (gapTimeInMinutes));
        }
        return displayStyle;
    }

    /**
     * 根据本频道已有的最新插入时间，为本批第currentIndex条新闻计算插入时间，
     * 使同一批新闻的插入时间按顺序递减，间隔总长不超过MAX_GAP
     */
    private static long calculateInsertTime(final long topInsertTime, final int totalLength, final int currentIndex) {
        // The first branch covers a stored top time in the future and an index outside the batch,
        // which also catches an empty batch before any division by zero. It returns max(now, top +
        // total) - index, stepping down 1 ms per item.
        long insertTime;
        final long currentTime = System.currentTimeMillis();
        if (topInsertTime > currentTime || currentIndex < 0 || currentIndex >= totalLength) {
            insertTime = Math.max(currentTime, topInsertTime + totalLength) - currentIndex;
        } else {
            // The usable gap is the time since the channel's newest row, or 100 ms when that time
            // is 0 or less or equal to now. It is capped at MAX_GAP, split evenly with integer
            // division, and items step down from now. For top = now - 60000 and 20 items the step
            // is 3000 ms, so item 19 gets now - 57000, still above top; gaps over 10 minutes use
            // 30000 ms steps. When the batch is larger than the gap the step is 0 and all items
            // share the current time.
            final long needGapTime = 0 < topInsertTime && topInsertTime < currentTime ? currentTime - topInsertTime
                    : 100;
            long delta = needGapTime <= MAX_GAP ? needGapTime : MAX_GAP;
            insertTime = currentTime - delta / totalLength * currentIndex;
        }
        return insertTime;
    }

    /**
     * 详情的图文混排内容及其中的图片列表
     */
    public static class DetailWithImgInfo {
        // 内容
        public String content;
        // 内容中图片列表
        public LinkedList<String> mImgList;

    }

}
