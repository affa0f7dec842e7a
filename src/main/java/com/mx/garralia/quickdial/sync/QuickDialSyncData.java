/*
 * Converts quick-dial rows to and from the JSON format exchanged with the sync server.
 * buildPushData walks the top-level rows and nests each folder's children under "content". Before
 * importing, handlePullData snapshots every existing row id with its source into sourceById, then
 * upserts each pulled item by URL. Each merge removes the matched id, so after the import the map
 * holds only rows the server did not return. applyDeletions then flags or removes those leftovers,
 * which means it must be called on the same instance, after handlePullData.
 */
package com.mx.garralia.quickdial.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.quickdial.QuickDialDbUtils;
import com.mx.garralia.quickdial.QuickDialIconHelper;
import com.mx.garralia.quickdial.QuickDialItem;
import com.mx.brisarex.db.DbUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.utils.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickDialSyncData {
    private final String logTag = "QuickDialSyncData";

    public QuickDialSyncData() {
    }

    /**
     * 将表中取出的Cursor转换成json文本，用于向同步服务器发送数据
     */
    public String buildPushData() {
        // The version is written as the string "0"; handlePullData reads it with getInt, which
        // accepts that form. If a JSONException occurs, the partly built object is still returned.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ver", "0");
            jsonObject.put("data", buildDataArray());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Each top-level row becomes one array element, and folders get their children attached by
     * appendFolderContent. Children are not expanded further, so the output has at most two
     * levels.
     */
    private JSONArray buildDataArray() {
        JSONArray jsonArray = new JSONArray();
        Cursor topCursor = QuickDialDbUtils.queryQuickDial("", true);
        while (topCursor.moveToNext()) {
            QuickDialItem quickDial = QuickDialDbUtils.readItem(topCursor);
            JSONObject obj = quickDialToJson(quickDial);
            if (quickDial.isFolder) {
                appendFolderContent(obj, quickDial.id);
            }
            jsonArray.put(obj);
        }
        topCursor.close();
        return jsonArray;
    }

    /**
     * Adds the children of parentId as a "content" array. The cursor is closed in finally even if
     * the put fails, and the method returns true on every path.
     */
    private boolean appendFolderContent(JSONObject jsonFolder, long parentId) {
        Cursor folderContentCursor = QuickDialDbUtils.queryChildren(parentId,
                0, true);
        JSONArray jsonContentArray = new JSONArray();
        while (folderContentCursor.moveToNext()) {
            QuickDialItem quickDial = QuickDialDbUtils
                    .readItem(folderContentCursor);
            JSONObject jsonChildItem = quickDialToJson(quickDial);
            jsonContentArray.put(jsonChildItem);
        }
        try {
            jsonFolder.put("content", jsonContentArray);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        finally {
            folderContentCursor.close();
        }
        return true;
    }

    private JSONObject quickDialToJson(QuickDialItem quickDial) {
        // pltc is always sent as 1 whatever the stored value, and deletable is encoded as 1 or 0.
        // Creation time ("ct") is not written, although jsonToQuickDial reads it.
        int pltc = 1;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("qdid", quickDial.quickDialId);

            jsonObject.put("title", quickDial.title);

            jsonObject.put("url", quickDial.url);

            jsonObject.put("pltc", pltc);

            jsonObject.put("iu", quickDial.iconUrl);

            jsonObject.put("del", quickDial.deletable ? 1 : 0);

            jsonObject.put("screen", quickDial.screen);

            jsonObject.put("sdk", quickDial.sdkVersion);

            jsonObject.put("from", quickDial.fromVersion);

            jsonObject.put("language", quickDial.language);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * 将获取到的JSON文本数据保存至数据库中
     */
    public boolean handlePullData(String jsonStr) {
        Logger.logDebug(logTag, "dealPullData:" + jsonStr.toString());

        boolean result = true;
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // Only version 0 documents are imported. Any other version, or a JSON parse error,
            // returns false before the table is touched.
            if (jsonObject.getInt("ver") == 0)
                result = importDataArray(jsonObject.getJSONArray("data"));
            else
                result = false;
        }
        catch (JSONException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    private boolean importDataArray(JSONArray dataJsonObject) {
        Logger.logDebug(logTag, "dataJsonObject:" + dataJsonObject.length());
        int topPosition = 0;
        try {

            loadSourceMap();
            for (int i = 0; i < dataJsonObject.length(); i++) {
                JSONObject itemJsonObject = dataJsonObject
                        .getJSONObject(i);

                QuickDialItem quickDial = jsonToQuickDial(itemJsonObject);
                // topPosition advances only for items that are kept, so skipped entries leave no
                // gaps. For example, with items A, a one-child folder B, and C, A gets position 0
                // and C gets 1.
                quickDial.position = topPosition;

                // load contents data
                JSONArray folderJsonObject = null;
                int contentLength = 0;

                if (itemJsonObject.has("content")) {
                    folderJsonObject = itemJsonObject.getJSONArray("content");
                    contentLength = folderJsonObject.length();
                }

                // 如果此文件夹中只有一条数据，则跳过此条数据
                if (contentLength == 1) {
                    // A folder with exactly one child is dropped together with that child. Since
                    // neither is merged, any existing rows for them stay in sourceById and are
                    // handled by applyDeletions.
                    continue;
                }

                // 设置文件夹标志
                quickDial.isFolder = contentLength > 1;
                // 标记位于根目录
                quickDial.parentId = -1;

                // 如果是旧版本创建的快速拨号，对其进行标记
                if (quickDial.fromVersion != 0 && quickDial.fromVersion < AppConfig.versionCode) {
                    // A missing "content" key or an empty array makes the item a plain link; two
                    // or more entries make it a folder. Items created by an older app or SDK are
                    // marked with showing 1, and a version of zero counts as unknown and never
                    // marks. Example: from 500 with versionCode 600 sets showing to 1.
                    quickDial.showing = 1;
                }
                if (quickDial.sdkVersion != 0 && quickDial.sdkVersion < AppConfig.SDK_VER) {
                    quickDial.showing = 1;
                }

                Logger.logDebug(logTag, "quickDial:" + quickDial.toString());

                // rowId becomes the parent id for the folder's children: either the newly inserted
                // row or the matched existing row.
                long rowId = -1l;
                QuickDialItem existQuickDial = QuickDialDbUtils
                        .getByUrl(quickDial.url);
                // 数据库中没有此条QuickDial，需要将其保存至数据库中
                if (existQuickDial == null) {
                    // Icon bytes for inserted rows are loaded here; merged rows load them in mergeExistingQuickDial.
                    if (!TextUtils.isEmpty(quickDial.iconUrl)) {
                        quickDial.iconData = QuickDialIconHelper
                                .loadIconBytes(quickDial.iconUrl);
                    }

                    quickDial.userModified = 0;
                    // New rows start with user_modified 0, the same state mergeExistingQuickDial
                    // leaves merged rows in.
                    rowId = QuickDialDbUtils.insert(quickDial, false);
                }
                else {
                    // 数据库中存在此条QuickDial，需要将相关数据合并
                    mergeExistingQuickDial(quickDial, existQuickDial);
                    rowId = existQuickDial.id;
                }

                if (quickDial.isFolder) {
                    importFolderItems(rowId, folderJsonObject);
                }
                topPosition++;
            }

        }
        catch (JSONException e) {
            // A malformed item stops the loop and returns false. Rows already written stay in
            // place, and pullFromServer then skips applyDeletions.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Children take their array index as position and the folder's row id as parent. Matching is
     * by URL across the whole table, so a child whose URL already exists elsewhere is moved into
     * this folder by the merge.
     */
    private boolean importFolderItems(long parentId, JSONArray folderJsonArray) {
        Logger.logDebug(logTag, "dealFolderJsonObject:rowId:" + parentId
                + " size:" + folderJsonArray.length());
        try {
            for (int i = 0; i < folderJsonArray.length(); i++) {
                JSONObject itemJsonObject = folderJsonArray
                        .getJSONObject(i);
                QuickDialItem quickDial = jsonToQuickDial(itemJsonObject);
                quickDial.position = i;
                quickDial.parentId = parentId;
                quickDial.isFolder = false;

                // 如果是旧版本创建的快速拨号，对其进行标记
                if (quickDial.fromVersion != 0 && quickDial.fromVersion < AppConfig.versionCode) {
                    quickDial.showing = 1;
                }
                if (quickDial.sdkVersion != 0 && quickDial.sdkVersion < AppConfig.SDK_VER) {
                    quickDial.showing = 1;
                }

                QuickDialItem exstedQuickDial = QuickDialDbUtils
                        .getByUrl(quickDial.url);
                if (exstedQuickDial == null) {
                    Logger.logDebug(logTag, quickDial.iconUrl);
                    if (!TextUtils.isEmpty(quickDial.iconUrl)) {
                        quickDial.iconData = QuickDialIconHelper
                                .loadIconBytes(quickDial.iconUrl);
                    }

                    quickDial.userModified = 0;
                    QuickDialDbUtils.insert(quickDial, false);
                }
                else {
                    mergeExistingQuickDial(quickDial, exstedQuickDial);
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Fields missing from the JSON keep QuickDialItem's defaults. A "qdid" of -1 sets source 2 and
     * any other value sets source 1; these sources decide in applyDeletions whether an unreturned
     * row is flagged or deleted. "from" and "sdk" are read as strings and parsed to integers.
     */
    private QuickDialItem jsonToQuickDial(JSONObject item) {
        QuickDialItem quickDial = new QuickDialItem();
        try {
            if (item.has("qdid")) {
                quickDial.quickDialId = item.getInt("qdid");
                if (quickDial.quickDialId == -1) {
                    quickDial.source = 2;
                }
                else {
                    quickDial.source = 1;
                }
            }

            if (item.has("title")) {
                quickDial.title = item.getString("title");
            }

            if (item.has("url")) {
                quickDial.url = item.getString("url");
            }

            if (item.has("pltc")) {
                quickDial.pltc = item.getInt("pltc");
            }
            if (item.has("ct")) {
                quickDial.createTime = item.getLong("ct");
            }

            if (item.has("iu")) {
                quickDial.iconUrl = item.getString("iu");
            }

            if (item.has("del")) {
                quickDial.deletable = item.getInt("del") == 1;
            }

            if (item.has("screen")) {
                quickDial.screen = item.getString("screen");
            }

            if (item.has("from")) {
                quickDial.fromVersion = Integer.valueOf(item.getString("from"));
            }

            if (item.has("sdk")) {
                quickDial.sdkVersion = Integer.valueOf(item.getString("sdk"));
            }

            if (item.has("language")) {
                quickDial.language = item.getString("language");
            }
            // Items without a "content" key are set to top-level links here. importDataArray and
            // importFolderItems still set parentId themselves afterwards.
            if (!item.has("content")) {// 没有content字段
                quickDial.isFolder = false;
                quickDial.parentId = -1l;
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return quickDial;
    }

    /**
     * Holds the snapshot of row id to source taken by loadSourceMap. Entries left after the import
     * are the rows the pull did not match.
     */
    private Map<Long, Integer> sourceById = new HashMap<Long, Integer>();

    /**
     * Overwrites the matched row with the pulled values rather than blending them, keeping only
     * its id. Title, URL and icon URL are trimmed. deleted and user_modified are reset to 0, so a
     * row that was soft-deleted earlier becomes visible again.
     */
    private void mergeExistingQuickDial(QuickDialItem quickDial,
            QuickDialItem exstedQuickDial) {
        ContentValues values = new ContentValues();
        values.put("quickdial_id", quickDial.quickDialId);
        String title = StringUtils.nullToEmpty(quickDial.title != null ? quickDial.title
                .trim() : null);
        values.put("title", title);
        String url = StringUtils.nullToEmpty(quickDial.url != null ? quickDial.url
                .trim() : null);
        values.put("url", url);
        quickDial.iconUrl = StringUtils
                .nullToEmpty(quickDial.iconUrl != null ? quickDial.iconUrl
                        .trim() : null);
        values.put("icon_url", quickDial.iconUrl);
        // update icon
        if (!TextUtils.isEmpty(quickDial.iconUrl)
                && !quickDial.iconUrl.equals(exstedQuickDial.iconUrl)) {
            values.put("icon", QuickDialIconHelper.loadIconBytes(quickDial.iconUrl));
        }

        values.put("source", quickDial.source);
        values.put("position", quickDial.position);
        values.put("deletable", quickDial.deletable);
        values.put("deleted", 0);
        values.put("screen", quickDial.screen);
        values.put("language", quickDial.language);
        values.put("is_folder", quickDial.isFolder);
        values.put("parent_id", quickDial.parentId);
        values.put("pltc", quickDial.pltc);
        values.put("showing", quickDial.showing);
        values.put("user_modified", 0);
        QuickDialDbUtils.updateById(values, exstedQuickDial.id);

        // 从sourceById中删除此数据
        sourceById.remove(exstedQuickDial.id);
    }

    /**
     * Clears the flag on every row of mxquickdial, because a null where clause matches all rows.
     * pushToServer calls it after a successful upload of the full table.
     */
    public void clearUserModifiedFlag() {
        Logger.logDebug(logTag, "updateDeleteStats");
        SQLiteDatabase database = BrowserDatabase.getInstance()
                .getCurrentDatabase();
        ContentValues cv = new ContentValues();
        cv.put("user_modified", 0);
        database.update("mxquickdial", cv, null, null);
    }

    /**
     * Must run before any merge, because merges remove ids from this map. Clearing first lets a
     * reused instance start fresh. Rows inserted during the import are never added, so they cannot
     * be deleted afterwards.
     */
    public void loadSourceMap() {
        sourceById.clear();
        Cursor c = QuickDialDbUtils.query(null, null, null, null);
        while (c.moveToNext()) {
            long id = DbUtils.getLong(c, "_id");
            int source = DbUtils.getInt(c, "source");
            sourceById.put(id, source);
        }
        c.close();
    }

    /**
     * Rows whose source is 1 are only flagged as deleted, while any other source removes the row
     * outright. Example: if the table held id 3 (source 1) and id 7 (source 2) and the pull
     * matched neither, row 3 gets deleted=1 and row 7 is removed. The map itself is not emptied
     * here.
     */
    public void applyDeletions() {
        Logger.logDebug(logTag, "afterDeleteQuickDial");
        SQLiteDatabase database = BrowserDatabase.getInstance()
                .getCurrentDatabase();
        Iterator<Entry<Long, Integer>> iterator = sourceById.entrySet()
                .iterator();
        while (iterator.hasNext()) {
            Entry<Long, Integer> next = iterator.next();
            long ID = next.getKey();
            int source = next.getValue();
            String whereClause = "_id = ? ";
            String[] whereArgs = new String[] { ID + "" };
            if (source == 1) {
                ContentValues cv = new ContentValues();
                cv.put("deleted", 1);
                database.update("mxquickdial", cv, whereClause,
                        whereArgs);
            }
            else {
                database.delete("mxquickdial", whereClause,
                        whereArgs);
            }
        }
    }
}
