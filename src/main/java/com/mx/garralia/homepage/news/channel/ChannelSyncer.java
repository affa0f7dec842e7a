/*
 * Keeps the stored channel table in step with two inputs: the category list from the news service
 * and a channel configuration string. parseChannels turns the category reply into ChannelItemModel
 * objects, and syncChannels merges them into ChannelDao. applyServerData and saveServerChannels
 * apply a configuration, and buildChannelSyncBody writes one in the format they read. The table's
 * channel_update_time decides between first insert and merge, and whether incoming data is newer;
 * getLocalUpdateTime reads it and returns -1 for no data. Preference keys prefixed by
 * AccountManager's user prefix hold a digest of the last channel JSON and the modified time.
 */
package com.mx.garralia.homepage.news.channel;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.app.AppEnvironment;
import com.mx.garralia.db.DatabaseManager;
import com.mx.garralia.homepage.news.NewsLocale;
import com.mx.garralia.homepage.news.baidu.BaiduNewsApi;
import com.mx.garralia.homepage.news.datamodel.ChannelItemModel;
import com.mx.garralia.homepage.news.db.ChannelDao;
import com.mx.garralia.homepage.news.repository.NewsRepositoryProxy;
import com.mx.garralia.prefs.FlagPrefs;
import com.mx.garralia.prefs.SyncPrefs;
import com.mx.brisarex.base.ContextHolder;
import com.mx.brisarex.base.LogUtils;
import com.mx.brisarex.base.PrefUtils;
import com.mx.brisarex.crypto.HashUtils;
import com.mx.brisarex.time.TimeUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelSyncer {
    private static final String KEY_NEWS_CHANNEL_MD5_INLAND = "news_channel_md5";

    private static final String KEY_NEWS_CHANNEL_MD5_OVERSEAS = "overseas_news_channel_md5";

    private static final String CHANNEL_MODIFIED_TIME = "channel_modified_time";

    /**
     * Written as "version" by buildChannelSyncBody; applyServerData accepts versions 1 and 2.
     */
    private static final int CHANNEL_SYNC_CUR_VERSION = 2;

    /**
     * assignPositions marks this many leading channels subscribed.
     */
    private static final int NEWS_USER_CHANNEL_DEFAULT_NUM = 10;

    private static final String NEWS_REQUEST_CHANNEL_URL = "http://api.channels.example/channel/list";

    /**
     * Returns the "data" object of the category reply, or null on failure, as
     * BaiduNewsApi.fetchCategoryList provides it.
     */
    public static JSONObject fetchCategories() {
        return BaiduNewsApi.fetchCategoryList();
    }

    public static List<ChannelItemModel> parseChannels(JSONObject json) {
        List<ChannelItemModel> channels = null;
        if (json != null) {
            try {
                // A missing "v" throws JSONException, and null is returned before anything is
                // reset or stored.
                int remoteVersion = json.getInt("v");

                int prevVersion = PrefUtils.get(AppEnvironment.getInstance().getContext())
                        .getInt("categary_version", 0);
                // A stored version of 0 means none was saved yet, so the channel table is reset
                // once. The new version is saved right after, before the array is parsed, so a
                // later failure here does not repeat the reset.
                if (prevVersion == 0) {
                    ChannelDao.reset();
                }
                PrefUtils.putInt(AppEnvironment.getInstance().getContext(), "categary_version", remoteVersion);

                channels = new ArrayList<ChannelItemModel>();
                JSONArray channelsJson = json.getJSONArray("catIds");
                for (int i = 0; i < channelsJson.length(); i++) {
                    JSONObject channelJson = channelsJson.getJSONObject(i);
                    ChannelItemModel channel = new ChannelItemModel();
                    // optInt and optString give 0 and an empty string for missing fields, so such
                    // entries are still added.
                    channel.id = channelJson.optInt("id");
                    channel.name = channelJson.optString("title");
                    channel.language = AppEnvironment.language.toLowerCase();
                    channel.locale = AppEnvironment.country.toLowerCase();
                    // Every parsed channel is marked inland, whatever the current region.
                    channel.inland = true;
                    channels.add(channel);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                channels = null;
            }
        }
        return channels;
    }

    /**
     * Stores remote channels for a locale. It inserts them fresh when nothing is stored, otherwise
     * merges them with the stored list. It returns false for a null or empty list or when the
     * database write fails.
     */
    public static boolean syncChannels(List<ChannelItemModel> remoteChannels, String countryCode,
            String lang) {
        boolean result = false;
        if (remoteChannels != null && remoteChannels.size() > 0) {
            // -1 means no stored channels could be read for this locale. getLocalUpdateTime throws
            // IllegalStateException if countryCode or lang is empty.
            final long currentTime = getLocalUpdateTime(countryCode, lang);
            if (currentTime == -1) {
                assignPositions(remoteChannels);
                // First insert: assignPositions sets positions, subscriptions and fixed flags, and
                // the rows are stored with update time 0.
                result = ChannelDao.insert(remoteChannels, 0L);
            } else {
                List<ChannelItemModel> locals = ChannelDao.query(countryCode, lang);
                if (locals != null) {
                    List<ChannelItemModel> localMerged = new ArrayList<ChannelItemModel>(locals);
                    Iterator<ChannelItemModel> it = remoteChannels.iterator();
                    while (it.hasNext()) {
                        ChannelItemModel temp = it.next();
                        // contains relies on ChannelItemModel.equals. A channel already stored
                        // keeps its local object with its subscription, position and fixed state;
                        // only new channels are appended.
                        if (!localMerged.contains(temp)) {
                            localMerged.add(temp);
                        }
                        // These resets touch every remote object, but only the newly appended ones
                        // are stored, so new channels arrive unsubscribed and not fixed.
                        temp.subscribed = false;
                        temp.updateTime = currentTime;
                        temp.fixed = false;
                    }
                   
                    // Drops local channels that the remote list no longer contains. For example,
                    // local [A, B] and remote [B, C] merge to [A, B, C] and end as [B, C], where B
                    // is the local object.
                    Iterator<ChannelItemModel> updateIt = localMerged.iterator();
                    while(updateIt.hasNext()) {
                        ChannelItemModel temp = updateIt.next();
                        if(!remoteChannels.contains(temp)) {
                            updateIt.remove();
                        }
                    }
                    
                    // If the delete fails, the insert is skipped and false is returned.
                    result = ChannelDao.delete(countryCode, lang)
                            && ChannelDao.insert(localMerged, currentTime);
                } else {
                    assignPositions(remoteChannels);
                    result = ChannelDao.insert(remoteChannels, currentTime);
                }
            }

            // For signed-in users, the change is flagged and currentTime is saved as the modified
            // time. On the first-insert path that value is -1, which buildChannelSyncBody later
            // replaces with the current time.
            if (!AccountManager.getInstance().isGuest()) {
                FlagPrefs.putFlag(true, "pref_news_channel_data_modified");
                saveModifiedTime(currentTime);
            }
        }

        return result;
    }

    /**
     * Stores the HashUtils.md5 digest of the JSON text. The key combines the user prefix with the
     * inland or overseas key, so each user and region keeps its own digest for
     * isChannelMd5Changed.
     */
    public static void saveChannelMd5(JSONObject json, boolean inland) {
        if (json != null) {
            String localKey = inland ? KEY_NEWS_CHANNEL_MD5_INLAND
                    : KEY_NEWS_CHANNEL_MD5_OVERSEAS;
            SharedPreferences pref = PrefUtils.get(ContextHolder.getContext());
            pref.edit()
                    .putString(AccountManager.getInstance().getUserPrefix() + localKey,
                            HashUtils.md5(json.toString()))
                    .apply();
        }
    }

    /**
     * Returns true when the stored digest for this user and region differs from the digest of
     * remote's JSON text. A null remote returns false.
     */
    public static boolean isChannelMd5Changed(JSONObject remote, boolean inland) {
        if (remote != null) {
            String localKey = inland ? KEY_NEWS_CHANNEL_MD5_INLAND
                    : KEY_NEWS_CHANNEL_MD5_OVERSEAS;
            SharedPreferences pref = PrefUtils.get(ContextHolder.getContext());
            String local = pref.getString(
                    AccountManager.getInstance().getUserPrefix()
                            + localKey, "");
            String remoteMd5 = HashUtils.md5(remote.toString());
            return !local.equals(remoteMd5);
        }
        return false;
    }

    /**
     * Serializes the current channels as a version-2 configuration with update time, lan_loc and a
     * data array of id, fixed, type_name, name and column. It returns null if a put fails.
     */
    public static String buildChannelSyncBody() {

        String result = null;
        try {
            JSONObject root = new JSONObject();
            root.put("version", CHANNEL_SYNC_CUR_VERSION);
            long modifiedTime = getModifiedTime();
            // getModifiedTime gives the current time when nothing is stored. A stored -1, from
            // syncChannels' first insert, is replaced with the current time here as well.
            root.put("update_time", modifiedTime == -1 ? System.currentTimeMillis() : modifiedTime);

            String languageAndLocation = NewsLocale.build(AppEnvironment.language.toLowerCase(),
                    AppEnvironment.country.toLowerCase());
            root.put("lan_loc", languageAndLocation);

            // The loop needs a non-null list from getChannels(true).
            List<ChannelItemModel> channels = NewsRepositoryProxy.getInstance().getChannels(true);
            JSONArray dataArray = new JSONArray();
            for (int i = 0; i < channels.size(); i++) {
                JSONObject channelJson = new JSONObject();
                ChannelItemModel channel = channels.get(i);
                channelJson.put("id", channel.id);
                channelJson.put("fixed", channel.fixed);
                channelJson.put("type_name", channel.typeName);
                channelJson.put("name", channel.name);
                channelJson.put("column", channel.column);
                // Entries keep list order; saveServerChannels assigns subscribed positions by
                // array order when such data is applied.
                dataArray.put(i, channelJson);
            }
            root.put("data", dataArray);
            result = root.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Stores the server's channel configuration in the database when its language and location
     * match the local ones and it is newer than the local data.
     *
     * @return false if the data is empty, unparsable, of an unknown version or could not be
     *         stored; true otherwise.
     */
    public static boolean applyServerData(String strNewsChannelConfig, String countryCode,
            String lang) {
        boolean result = true;
        if (TextUtils.isEmpty(strNewsChannelConfig)) {
            result = false;
        } else {
            try {
                JSONObject jsonObj = new JSONObject(strNewsChannelConfig);

                // A missing or zero version counts as nothing to apply and reports success without
                // touching the database.
                int remoteVersion = jsonObj.optInt("version");
                if (remoteVersion == 0) {
                    return result;
                }

                if (remoteVersion == 1 || remoteVersion == 2) {
                    String severLanAndLoc = jsonObj.optString("lan_loc");
                    if (TextUtils.isEmpty(severLanAndLoc)) {
                        
                        // Data without lan_loc is treated as built for language "zh" and country
                        // "cn".
                        severLanAndLoc = NewsLocale.build("zh", "cn");
                    }
                    String localLanAndLoc = NewsLocale.build(lang, countryCode);

                    // On a locale mismatch the news_channel_sync flag is cleared and true is
                    // returned, so the mismatch is not reported as a failure.
                    if (!TextUtils.equals(localLanAndLoc, severLanAndLoc)) {
                        LogUtils.debug("NewsChannelSyncer", "version = " + remoteVersion + " server's"
                                + " lan_loc is different from loacal, " + "severLanAndLoc = "
                                + severLanAndLoc + " localLanAndLoc = " + localLanAndLoc
                                + ", will give up server data");
                        SyncPrefs.getInstance().putFlag(false, "news_channel_sync");
                        return result;
                    }

                    long serverUpdateTime = jsonObj.optLong("update_time");

                    // -1 when nothing is stored locally, so any positive server time counts as
                    // newer. An empty countryCode or lang throws IllegalStateException, which the
                    // JSONException catch does not handle.
                    long localUpdateTime = getLocalUpdateTime(countryCode, lang);

                    LogUtils.debug(
                            "NewsChannelSyncer",
                            "serverUpdateTime = " + TimeUtils.format(serverUpdateTime)
                                    + " localUpdateTime=" + TimeUtils.format(localUpdateTime));

                    // For example, server time 500 against local 500 keeps the local data, while
                    // 501 replaces it.
                    if (serverUpdateTime <= localUpdateTime) {
                        LogUtils.debug("NewsChannelSyncer",
                                "serverUpdateTime <= localUpdateTime, give up refreshing");
                        return result;
                    }

                    LogUtils.debug(
                            "NewsChannelSyncer",
                            "serverUpdateTime > localUpdateTime, prepare to refresh using server data...");

                    JSONArray dataArray = jsonObj.getJSONArray("data");

                    result = saveServerChannels(dataArray, serverUpdateTime, countryCode, lang);
                } else {
                    return false;
                }

            } catch (JSONException e) {

                e.printStackTrace();
                result = false;
            }
        }
        return result;
    }

    public static void saveModifiedTime(long value) {
        final String userPrefix = AccountManager.getInstance().getUserPrefix();
        PrefUtils.putLong(ContextHolder.getContext(), userPrefix + CHANNEL_MODIFIED_TIME, value);
    }

    private static long getModifiedTime() {
        final String userPrefix = AccountManager.getInstance().getUserPrefix();

        return PrefUtils.get(ContextHolder.getContext()).getLong(userPrefix
                        + CHANNEL_MODIFIED_TIME, System.currentTimeMillis());
    }

    /**
     * Indices 0–9 get positions 0–9 and are subscribed. Later indices restart at position 0 and
     * are unsubscribed; for 12 channels, indices 10 and 11 get positions 0 and 1. A channel is
     * fixed when its name equals the default channel for its inland flag.
     */
    private static void assignPositions(List<ChannelItemModel> remoteChannels) {
        for (int i = 0; i < remoteChannels.size(); i++) {
            final String defaultSelect = remoteChannels.get(i).inland ? ChannelManager.INLAND_DEFAULT_CHANNEL
                    : ChannelManager.OVERSEAS_DEFAULT_CHANNEL;
            if (i < NEWS_USER_CHANNEL_DEFAULT_NUM) {
                remoteChannels.get(i).position = i;
                remoteChannels.get(i).fixed = defaultSelect
                        .equals(remoteChannels.get(i).name);
                remoteChannels.get(i).subscribed = true;
            } else {
                remoteChannels.get(i).position = i
                        - NEWS_USER_CHANNEL_DEFAULT_NUM;
                remoteChannels.get(i).fixed = defaultSelect
                        .equals(remoteChannels.get(i).name);
                remoteChannels.get(i).subscribed = false;
            }
        }
    }

    /**
     * Returns the stored channel_update_time for the locale. It returns -1 when the database is
     * unavailable, no row matches or the read fails, and throws IllegalStateException for an empty
     * countryCode or lang.
     */
    private static long getLocalUpdateTime(String countryCode, String lang) {
        long localChannelUpdateTime = -1;
        if (TextUtils.isEmpty(countryCode) || TextUtils.isEmpty(lang)) {
            throw new IllegalStateException("hasLocalChannel locale or language is null");
        }
        Cursor cursor = null;
        SQLiteDatabase db = null;
        db = DatabaseManager.getInstance().getDatabase();
        if (db != null) {
            cursor = db.rawQuery("select channel_update_time"
                    + " from news_channel_ex where channel_locale=? and "
                    + "channel_language=?", new String[]{countryCode, lang});
            if (cursor != null) {
                try {
                    // Only the first matching row is read. With no row, reading the column throws,
                    // and the catch turns that into -1.
                    cursor.moveToNext();
                    localChannelUpdateTime = cursor
                            .getLong(cursor.getColumnIndex("channel_update_time"));

                } catch (Exception e) {
                    e.printStackTrace();
                    localChannelUpdateTime = -1;
                }finally{
                    cursor.close();
                }
            }
        }
        return localChannelUpdateTime;
    }

    /**
     * Rebuilds the locale's channels in server order. Only server entries whose id already exists
     * locally are kept; they take the server's fixed flag and update time, positions 0 upward, and
     * are subscribed. Local channels the server did not list follow, unsubscribed, with positions
     * restarting at 0. For example, local ids [1, 2, 3] and server [3, 1] store 3 at position 0
     * and 1 at position 1, both subscribed, then 2 at position 0, unsubscribed.
     */
    private static boolean saveServerChannels(JSONArray newChannelData, long serverUpdateTime,
            String countryCode, String lang) {
        boolean result = false;
        if (newChannelData != null && newChannelData.length() > 0) {
            try {
                List<ChannelItemModel> channels = new ArrayList<ChannelItemModel>();
                List<ChannelItemModel> localChannels = ChannelDao.query(countryCode, lang);
                for (int i = 0; i < newChannelData.length(); i++) {
                    JSONObject channelObject = newChannelData.getJSONObject(i);
                    int id = channelObject.optInt("id");
                    ChannelItemModel target = localChannels != null ? findById(localChannels, id) : null;
                    if (target != null) {
                        target.fixed = channelObject.optBoolean("fixed");
                        target.updateTime = serverUpdateTime;
                        channels.add(target);
                        if (localChannels != null) {
                            // Removing the match leaves only the channels the server did not
                            // mention.
                            localChannels.remove(target);
                        }
                    }
                }

                for (int i = 0; i < channels.size(); i++) {
                    channels.get(i).position = i;
                    channels.get(i).subscribed = true;
                }

                if (localChannels != null) {
                    for (int i = 0; i < localChannels.size(); i++) {
                        localChannels.get(i).subscribed = false;
                        localChannels.get(i).position = i;
                    }
                }

                List<ChannelItemModel> mergedList = new ArrayList<ChannelItemModel>();
                mergedList.addAll(channels);
                if (localChannels != null) {
                    mergedList.addAll(localChannels);
                }

                // If the delete fails, the insert is skipped and false is returned.
                result = (ChannelDao.delete(countryCode, lang)
                        && ChannelDao.insert(mergedList, serverUpdateTime));
            } catch (JSONException e1) {
                e1.printStackTrace();
                result = false;
            }
        }
        return result;
    }

    /**
     * Returns the first channel with the given id, or null.
     */
    private static ChannelItemModel findById(List<ChannelItemModel> channels, int id) {
        ChannelItemModel result = null;

        Iterator<ChannelItemModel> it = channels.iterator();
        while (it.hasNext()) {
            ChannelItemModel temp = it.next();
            if (temp.id == id) {
                result = temp;
                break;
            }
        }

        return result;
    }
}
