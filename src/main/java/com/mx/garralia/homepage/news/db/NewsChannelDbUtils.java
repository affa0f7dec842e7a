/*
 * Stores news channel lists in table news_channel_ex, keyed by locale and language and split by
 * user-selected versus system channels and by the inland flag. replaceChannels clears one locale
 * and language pair and then writes a new list through saveChannels. queryChannels filters by
 * selection state, optional locale and language, and inland flag. When no database is open or no
 * rows match, queryChannels falls back to NewsChannelManager's in-memory my or system list. All
 * reads go through readChannels, which turns the integer flag columns back into booleans.
 */
package com.mx.garralia.homepage.news.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.homepage.news.channel.NewsChannelManager;
import com.mx.garralia.homepage.news.datamodel.ChannelItemModel;
import com.mx.brisarex.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class NewsChannelDbUtils {
    private static final String LOG_CAT = "NewsChannelDBUtils";

    /**
     * The delete runs first, and the save runs only if the delete had an open database. The two
     * steps are separate and not one transaction. updateTime is stamped on every saved row.
     */
    public static boolean replaceChannels(List<ChannelItemModel> channelList, long updateTime, String locale,
                                          String language) {

        boolean flag;
        flag = deleteChannels(locale, language);
        flag = flag && saveChannels(channelList, updateTime);
        return flag;
    }

    /**
     * Synchronized on the class. The two flags are written straight into the SQL as 1 or 0, while
     * locale and language are bound parameters and are skipped when empty, so empty matches any
     * value. Example: isMy true, locale "en", empty language and is_inland false give "...
     * channel_user_selected == 1 and channel_locale = ? and channel_is_inland == 0" with args
     * ["en"].
     */
    public synchronized static List<ChannelItemModel> queryChannels(boolean isMy, String locale, String language,
                                                                    boolean is_inland) {
        List<ChannelItemModel> models = null;
        SQLiteDatabase database = BrowserDatabase.getInstance().getCurrentDatabase();
        if (database != null) {
            List<String> args = new ArrayList<>();
            String sql = "select * from news_channel_ex where channel_user_selected == " + (isMy ? 1 : 0);
            if (!TextUtils.isEmpty(locale)) {
                sql += " and channel_locale = ?";
                args.add(locale);
            }
            if (!TextUtils.isEmpty(language)) {
                sql += " and channel_language = ?";
                args.add(language);
            }

            sql += " and channel_is_inland == " + (is_inland ? 1 : 0);
            Cursor cursor = database.rawQuery(sql, args.toArray(new String[0]));
            models = readChannels(cursor);
            // If the read failed or matched nothing, the manager's list is returned instead. That
            // list does not apply the locale, language or inland filters.
            if (models == null || models.size() == 0) {
                List<ChannelItemModel> my = NewsChannelManager.getInstance().getMyChannels();
                List<ChannelItemModel> sys = NewsChannelManager.getInstance().getSystemChannels();
                models = isMy ? my : sys;
                Logger.logDebug(LOG_CAT, "sys size=" + sys.size());
            } else {
                if (!isMy) {
                    Logger.logDebug(LOG_CAT, "sys size=" + models.size());
                }
            }
        } else {
            List<ChannelItemModel> my = NewsChannelManager.getInstance().getMyChannels();
            List<ChannelItemModel> sys = NewsChannelManager.getInstance().getSystemChannels();
            models = isMy ? my : sys;
            Logger.logDebug(LOG_CAT, "sys size=" + sys.size());
        }
        return models;
    }

    /**
     * Unlike queryChannels, returns channels of both selection states and both inland values.
     * String.valueOf turns a null locale or language into the text "null" instead of binding SQL
     * NULL. Returns null when no database is open.
     */
    public static List<ChannelItemModel> queryChannelsByLocale(String locale, String language) {
        SQLiteDatabase database = BrowserDatabase.getInstance().getCurrentDatabase();
        if (database != null) {
            Cursor cursor = database.rawQuery("select * from news_channel_ex where channel_locale = ?"
                            + " and channel_language = ?",
                    new String[]{String.valueOf(locale), String.valueOf(language)});
            return readChannels(cursor);
        }

        return null;
    }

    /**
     * Returns true whenever a database is open, however many rows matched. Null arguments become
     * the text "null" through String.valueOf, as in queryChannelsByLocale.
     */
    public static boolean deleteChannels(String locale, String language) {
        SQLiteDatabase database = BrowserDatabase.getInstance().getCurrentDatabase();
        if (database != null) {
            database.execSQL("delete from news_channel_ex where channel_locale = ?" + " and channel_language = ?",
                    new Object[]{String.valueOf(locale), String.valueOf(language)});
            return true;
        }

        return false;
    }

    /**
     * Closes the cursor in every case. Returns null for a null cursor or any exception during
     * reading, otherwise the channels in query order. Each model is new, so checked keeps its
     * default unless ChannelItemModel.check accepts it.
     */
    private static List<ChannelItemModel> readChannels(Cursor cursor) {
        if (cursor != null) {
            List<ChannelItemModel> models = new ArrayList<>();
            try {
                while (cursor.moveToNext()) {
                    ChannelItemModel model = new ChannelItemModel();
                    model.id = cursor.getInt(cursor.getColumnIndex("channel_id"));
                    model.name = cursor.getString(cursor.getColumnIndex("channel_name"));
                    model.isFixed = cursor.getInt(cursor.getColumnIndex("channel_is_fixed")) == 1;
                    model.order = cursor.getInt(cursor.getColumnIndex("channel_order"));
                    model.userSelected = cursor.getInt(cursor.getColumnIndex("channel_user_selected")) == 1;
                    model.typeName = cursor.getString(cursor.getColumnIndex("channel_type_name"));
                    model.column = cursor.getInt(cursor.getColumnIndex("channel_column"));
                    model.locale = cursor.getString(cursor.getColumnIndex("channel_locale"));
                    model.language = cursor.getString(cursor.getColumnIndex("channel_language"));
                    model.isInland = cursor.getInt(cursor.getColumnIndex("channel_is_inland")) == 1;
                    if (ChannelItemModel.check(model)) {
                        model.checked = true;
                    }
                    models.add(model);
                }
                return models;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Synchronized on the class; all inserts share one transaction. Returns true once the loop
     * finishes without throwing. A row the database refuses, where insert returns -1, does not
     * change the result. An exception ends the transaction uncommitted, so none of that batch is
     * kept. Boolean values are stored as 1 and 0, which readChannels compares against 1.
     */
    public synchronized static boolean saveChannels(List<ChannelItemModel> list, long updateTime) {
        SQLiteDatabase database = BrowserDatabase.getInstance().getCurrentDatabase();
        if (list != null && database != null) {
            database.beginTransaction();

            try {
                for (int i = 0; i < list.size(); i++) {
                    ChannelItemModel channel = list.get(i);
                    ContentValues values = new ContentValues();
                    values.put("channel_id", channel.id);
                    values.put("channel_name", channel.name);
                    values.put("channel_is_fixed", channel.isFixed);
                    values.put("channel_order", channel.order);
                    values.put("channel_update_time", updateTime);
                    values.put("channel_user_selected", channel.userSelected);
                    values.put("channel_type_name", channel.typeName);
                    values.put("channel_column", channel.column);
                    values.put("channel_locale", channel.locale);
                    values.put("channel_language", channel.language);
                    values.put("channel_is_inland", channel.isInland);
                    database.insert("news_channel_ex", null, values);
                }

                database.setTransactionSuccessful();
                database.endTransaction();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                // Ending the transaction without marking it successful rolls back every insert
                // already made in this batch.
                database.endTransaction();
            }
        }

        return false;
    }
}
