/*
 * Keeps quick-dial entries in the "mxquickdial" table of the current BrowserDatabase, where
 * folders are rows with is_folder set and children point to a folder's row id through parent_id,
 * while root rows carry a parent_id of NULL, -1 or empty. Position orders entries within a parent,
 * so inserts and moves shift or append positions. Removal is a soft delete that marks the row
 * deleted and moves it to root, then collapses its former folder: a folder left with one visible
 * child hands that child its slot and is dropped, and an empty folder is soft-deleted in turn.
 * Most writers are synchronized on the class, and add results reach the user through a main-looper
 * Handler that shows a toast and posts a QuickDialEvent. A few methods work instead on the legacy
 * "quickdial" table of a database passed in, renumbering its positions or copying its rows into
 * the current table.
 */
package com.mx.garralia.quickdial;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.mx.garralia.R;
import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.db.Favicons;
import com.mx.garralia.db.DatabaseConstants;
import com.mx.garralia.widget.ToastManager;
import com.mx.brisarex.db.DbUtils;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.BitmapUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.utils.StringUtils;
import com.mx.brisarex.worker.BackgroundExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class QuickDialDbUtils {
    private static final String LOG_TAG = "QuickDialDbUtils";

    /**
     * Stays null when BitmapUtils reports itself unavailable; postAddResult then does nothing.
     */
    private static Handler eventHandler;

    static {
        initHandler();
    }

    private static void initHandler() {
        // The null check means the handler is built at most once, from the static initializer.
        if (eventHandler == null && BitmapUtils.isAvailable()) {
            // Bound to the main Looper, so the class may first load on a worker thread.
            eventHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // What 0 is the only message kind handled; arg1 carries the add result and obj
                    // the context.
                    if (msg.what == 0) {
                        int result = msg.arg1;
                        Context context = (Context) msg.obj;
                        // Without a context nothing is shown and no event is posted.
                        if (context != null) {
                            // -2 comes from addQuickDialWithIcon when the url is already live; -1
                            // is a failed or skipped insert and shows nothing; any other value is
                            // a new row id.
                            if (-2L == result) {
                                ToastManager.getInstance().show(R.string.quick_dial_url_had_exist);
                            } else if (-1L != result) {
                                ToastManager.getInstance().show(R.string.quick_dial_add_success);
                                MxBusProvider.getInstance().post(
                                        new QuickDialEvent(QuickDialEvent.EVENT_QUICKDIAL_ADD));
                                // A new entry may lack icon bytes, so icons are refreshed after a
                                // successful add.
                                QuickDialHelper.getInstance().updateIconsInBackground();
                            }
                        }
                    }
                    super.handleMessage(msg);
                }
            };
        }
    }

    /**
     * Hands the result of an add (a row id, -1 or -2) to the handler, which tells the user and
     * refreshes quick dial. Nothing is shown when the handler could not be built.
     */
    public static void postAddResult(Context context, long result) {
        if (eventHandler != null) {
            // The long result is narrowed to int to fit in arg1.
            eventHandler.obtainMessage(0, (int) result, 0, context).sendToTarget();
        }
    }

    /**
     * 添加QuickDialItem对象到数据库。url已存在时：existerror为false则不添加并返回-1，为true则以已删除状态添加
     */
    public synchronized static long insert(QuickDialItem item, boolean existerror) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        long insertrow = -1L;
        // existsUrl ignores soft-deleted rows, so only a live entry with the same url counts as a
        // duplicate.
        if (existsUrl(item.url)) {
            if (!existerror)
                return insertrow;
            else
                item.deleted = true;
        }
        try {
            db.beginTransaction();
            // For a root item, root rows at or after the target slot move down one to make room;
            // the shift matches only rows whose parent_id is SQL NULL. Example: rows at 0..5,
            // insert at 3, so 3,4,5 become 4,5,6.
            if (item.parentId == -1L) {
                String cmd = "UPDATE mxquickdial SET position=(position+1) WHERE position>=" + item.position
                        + " AND parent_id IS NULL ";
                db.execSQL(cmd);
            }
            // SQLiteDatabase.insert returns -1 when the row cannot be written.
            insertrow = db.insert("mxquickdial", null, toContentValues(item));
            db.setTransactionSuccessful();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return -1L;
        } finally {
            db.endTransaction();
        }
        return insertrow;
    }

    /**
     * 添加新的QuickDial文件夹
     *
     * @param parentFolderRowIds 要移入新文件夹的QuickDial rowId
     */
    public static long addFolder(String title, byte[] icon, int position, long... parentFolderRowIds) {
        // A folder has an empty url, and existsUrl returns false for an empty url, so folders
        // never count as duplicates.
        QuickDialItem item = QuickDialItem.create(title, "", "", icon, position);
        item.flag = 0;
        item.isFolder = true;

        //添加新document
        long rowId = insert(item, false);

        // Each listed row is moved into the new folder; updateParent appends it after the folder's
        // current highest position, so rows keep the order they are given in.
        for (int i = 0; i < parentFolderRowIds.length; i++) {
            updateParent(parentFolderRowIds[i], String.valueOf(rowId));
        }
        return rowId;
    }

    /**
     * 通过title && url添加新的QuickDial对象
     */
    public static long addQuickDial(String title, String url) {
        // The cached favicon may be null, in which case the entry is stored without icon bytes.
        Bitmap icon = Favicons.Store.getIcon(url);
        return addQuickDialWithIcon(title, url, null, icon);
    }

    /**
     * 添加QuickDial网页到空白处，用传进来的Bitmap icon
     *
     * @param icon    搜索到的icon bitmap
     */
    public static long addQuickDialWithIcon(String title, String url, String iconurl, Bitmap icon) {
        long insertRowId;

        if (existsUrl(url)) {
            // -2 is the value postAddResult turns into the "already exists" toast.
            insertRowId = -2; //mean url is exist
        } else {
            // getMaxPosition(null) takes the maximum over the whole table, folder children and
            // deleted rows included, so the new entry lands past everything. Example: highest
            // stored position 7 gives 8.
            QuickDialItem item = QuickDialItem.create(title, url, iconurl,
                    icon != null ? BitmapUtils.bitmapToBytes(icon) : null, getMaxPosition(null) + 1);

            //游戏中心的QuickDial的source记为1
            if (url != null && url.equals("mx://game_center")) {
                item.source = 1;
            }
            insertRowId = insert(item, false);
        }

        return insertRowId;
    }

    /**
     * Soft-deletes every row whose url matches, including rows already deleted, through
     * deleteFromCursor, and returns how many were marked.
     */
    public synchronized static int countByUrl(String url) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        Cursor cursor = db.query("mxquickdial",
                DatabaseConstants.QUICK_DIAL_COLUMNS,
                "url=?", new String[]{String.valueOf(url)}, null, null, null);
        int removed = 0;
        removed = deleteFromCursor(cursor);
        cursor.close();
        return removed;
    }

    /**
     * 通过rowId删除指定的QuickDial项目
     */
    public synchronized static int removeById(long rowId) {
        int removed = 0;
        try {
            // A SQLException is caught, so the count stays 0 or reflects only the rows handled
            // before the failure.
            Cursor cursor = query("_id=" + rowId, null, null, null);
            removed = deleteFromCursor(cursor);
            cursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return removed;
    }

    /**
     * Walks every row of the cursor and returns how many were soft-deleted; a null cursor gives 0.
     */
    private static int deleteFromCursor(Cursor cursor) {
        int removed = 0;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // The item is read before the update, so info.parentId still names the folder it
                // is leaving.
                QuickDialItem info = readItem(cursor);

                //软删除：标记deleted并移出所在文件夹
                ContentValues values = new ContentValues();
                values.put("deleted", 1);
                values.put("parent_id", -1L);
                // user_modified 2 flags the row as changed locally, which is what hasModifiedData
                // looks for.
                values.put("user_modified", 2);
                updateById(values, info.id);
                removed++;

                // Runs after the item has left its folder, so the folder's child count already
                // excludes it; for a root item parentId is -1 and deleteById returns at once.
                deleteById(info.parentId);
            }
        }
        return removed;
    }

    public static boolean hasModifiedData() {
        // Any row whose user_modified is not 0 counts, deleted rows included.
        Cursor cursor = query("user_modified != ? ", new String[]{"0"}, null, null);
        boolean res = false;
        if (cursor.getCount() > 0) {
            res = true;
        }
        Logger.logDebug(LOG_TAG, "isHasModifyData:" + res);
        cursor.close();
        return res;
    }

    /**
     * Returns the number of rows changed, 0 when no row has this id.
     */
    public synchronized static int updateById(ContentValues value, long rowId) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        return db.update("mxquickdial", value, "_id = " + rowId, null);
    }

    public synchronized static void deleteById(long rowId) {
        if (rowId == -1L) {
            return;
        }
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        // A limit of 0 means no LIMIT clause; only children with deleted = 0 and showing = 0 are
        // counted.
        Cursor cursor = queryChildrenLimited(rowId, 0);
        int size = cursor.getCount();
        // Exactly one child left: it takes the folder's root slot and the folder row is removed
        // outright. Example: folder at position 4 holding A and B, A removed, so B goes to root at
        // 4.
        if (size == 1) {
            cursor.moveToFirst();
            int childRowId = cursor.getInt(cursor.getColumnIndex("_id"));

            //得到要删除的folder的position
            Cursor preFolderCursor = db.query("mxquickdial",
                    DatabaseConstants.QUICK_DIAL_COLUMNS, "_id=" + rowId, null, null, null, null);
            preFolderCursor.moveToFirst();
            int prePos = preFolderCursor.getInt(preFolderCursor.getColumnIndex("position"));

            //folder内的数据document只有一个时把数据移动到根目录下面，放到原来folder在根目录下的位置
            ContentValues values = new ContentValues();
            values.put("position", prePos);
            values.put("parent_id", -1L);
            values.put("user_modified", 2);
            updateById(values, childRowId);

            db.delete("mxquickdial", "_id = " + rowId, null);
            preFolderCursor.close();
        } else if (size == 0) {
            // An empty folder is soft-deleted, and removeById then repeats this check on the
            // folder's own parent.
            removeById(rowId);
        }
        cursor.close();
    }

    /**
     * Writes the item's editable columns but not icon, language, flag, ct, pltc or showing;
     * position is written only when change_position is true. A null title or url is stored as an
     * empty string.
     */
    public synchronized static void updateItem(QuickDialItem info, long rowId, boolean change_position) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();

        ContentValues values = new ContentValues();

        values.put("quickdial_id", info.quickDialId);
        values.put("title", StringUtils.nullToEmpty(info.title));
        values.put("url", StringUtils.nullToEmpty(info.url));
        values.put("icon_url", info.iconUrl);
        values.put("source", info.source);
        values.put("deletable", info.deletable);
        values.put("deleted", info.deleted);
        values.put("screen", info.screen);
        values.put("parent_id", info.parentId);
        values.put("is_folder", info.isFolder);
        values.put("user_modified", info.userModified);
        if (change_position) {
            values.put("position", info.position);
        }

        // Disk I/O errors are logged and dropped, so the caller cannot tell the update failed.
        try {
            db.update("mxquickdial", values, "_id = " + rowId, null);
        } catch (SQLiteDiskIOException e) {
            e.printStackTrace();
        }
    }

    public synchronized static void updatePositions(ArrayList<QuickDialItem> items, boolean not_sync) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();

        // All position writes share one transaction: if any update throws, the exception is logged
        // and nothing is committed.
        db.beginTransaction();
        try {
            for (QuickDialItem item : items) {
                ContentValues values = new ContentValues();
                values.put("position", item.position);
                // When not_sync is true each row is flagged with user_modified 2 as locally
                // changed.
                if (not_sync) {
                    //更新脏数据
                    values.put("user_modified", 2);
                }
                db.update("mxquickdial", values, "_id=" + item.id, null);

                Logger.logDebug(LOG_TAG, "QuickDialDbUtils updateQuickDialPositions drop info.rowId:" + item.id + " pos:" + item.position + " title:" + item.title);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 更新指定rowId的position
     */
    public synchronized static boolean updatePosition(long rowId, int position) {
        ContentValues values = new ContentValues();
        values.put("position", position);
        values.put("user_modified", 2);
        // True only when a row with this id was updated.
        return updateById(values, rowId) > 0 ? true : false;
    }

    /**
     * 把根目录下position不小于startPos的项目向后移动stepPos
     *
     * @param startPos 要加入新图标的位置
     * @param stepPos  要加入新图标的个数
     */
    public synchronized static boolean shiftPositions(int startPos, int stepPos) {
        boolean res = false;
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();

        db.beginTransaction();
        try {
            // Root rows are those with parent_id NULL or -1. Example: startPos 2, stepPos 3, so
            // positions 2 and 3 become 5 and 6.
            String cmd = "UPDATE mxquickdial SET position=(position+ " + stepPos + " ) WHERE position>=" + startPos
                    + " AND (parent_id IS NULL or parent_id = -1 )"; //是根目录的下的Document，不包括文件夹内部的document

            db.execSQL(cmd);
            db.setTransactionSuccessful();
            res = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return res;
    }

    /**
     * Leaves user_modified alone, so a new icon does not make hasModifiedData true; returns true
     * even when no row has this id.
     */
    public synchronized static boolean updateIcon(long rowId, byte[] icon) {
        boolean res = false;
        Logger.logDebug(LOG_TAG, "updateQuickDialItemIcon rowId:" + rowId);
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();

        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("icon", icon);
            db.update("mxquickdial", values, "_id=" + rowId, null);
            db.setTransactionSuccessful();
            res = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return res;
    }

    public synchronized static int updateParent(long rowId, String parentId) {
        ContentValues values = new ContentValues();
        // An empty parentId sends the row back to root and keeps its current position.
        if (TextUtils.isEmpty(parentId)) {
            values.put("parent_id", -1L);
        } else {
            values.put("parent_id", parentId);

            //更新folder后最重要的是要更新document的position,取得当前folder内最大position值，再加1表示放入folder内
            int maxpos = QuickDialDbUtils.getMaxPosition(parentId) + 1;
            values.put("position", maxpos);
        }
        values.put("user_modified", 2);
        return updateById(values, rowId);
    }

    /**
     * Not synchronized itself; the write is serialized by updateById.
     */
    public static boolean updateTitle(long rowId, String title) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("user_modified", 2);
        return updateById(values, rowId) > 0 ? true : false;
    }

    public synchronized static Cursor queryVisible() {
        // No parent filter, so folder children come back along with root rows; the caller closes
        // the cursor.
        String where = "deleted = 0 and showing = 0 ";

        Logger.logDebug(LOG_TAG, "getQuickDial:" + where);

        Cursor cursor = query(where, null, null, "position ASC");

        return cursor;
    }

    public synchronized static Cursor queryNoIcon() {
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        Cursor cursor = null;
        try {
            // Non-folder rows with no icon blob, deleted rows included; returns null if the query
            // throws.
            cursor = db.query("mxquickdial", DatabaseConstants.QUICK_DIAL_COLUMNS,
                    "icon is null and is_folder != 1",
                    null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * 根据rowId得到某个QuickDialItem的值
     */
    public synchronized static QuickDialItem getById(long rowId) {
        QuickDialItem info = null;
        try {
            Cursor cursor = query("_id=" + rowId, null, null, null);
            // With several matches the last one read wins; null when none match or the query
            // fails.
            while (cursor.moveToNext()) {
                info = QuickDialDbUtils.readItem(cursor);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            info = null;
        }
        return info;
    }

    private static Cursor queryByUrl(String url) {
        return query("url = ?", new String[]{url}, null, null);
    }

    /**
     * Urls of visible rows at every level in position order; on an error the list holds whatever
     * was read before it.
     */
    public static List<String> getUrls() {
        List<String> urls = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = queryVisible();
            while (cursor.moveToNext()) {
                QuickDialItem qd = QuickDialDbUtils.readItem(cursor);
                urls.add(qd.url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return urls;
    }

    /**
     * Returns the first row for the url, whether deleted or not; an empty or null url gives null
     * without a query.
     */
    public static QuickDialItem getByUrl(String url) {
        QuickDialItem item = null;
        if (!TextUtils.isEmpty(url)) {
            Cursor cursor = queryByUrl(url);
            if (cursor.moveToNext()) {
                item = QuickDialDbUtils.readItem(cursor);
            }
            cursor.close();
        }
        return item;
    }

    public static Cursor queryByLanguage(String language) {
        return queryQuickDial(language, false);

    }

    public static Cursor queryQuickDial(String language, boolean isAll) {
        // isAll drops the showing = 0 filter; the language filter also keeps rows with a NULL or
        // empty language.
        String where = "deleted = 0 ";
        if (!isAll) {
            where += " and showing = 0 ";
        }
        if (!TextUtils.isEmpty(language)) {
            where += " and (language IS NULL OR language ='" + language + "' or language = '' )";
        }
        where += " and ( parent_id IS NULL or parent_id = -1 or parent_id = '' )";

        Logger.logDebug(LOG_TAG, "getQuickDial:" + where);

        Cursor cursor = query(where, null, null, "position ASC");

        return cursor;
    }

    /**
     * @param parentId parent QuickDial rowId
     * @param limit    child count, -1 meanings no limit
     * @return cursor for child quickDials
     */
    public final static Cursor queryChildren(long parentId, int limit, boolean queryAll) {
        String str_limit = null;
        // Any limit of 0 or below leaves the query unlimited.
        if (limit > 0) {
            str_limit = String.valueOf(limit);
        }
        String where = "deleted = 0 and parent_id=" + parentId;
        if (!queryAll) {
            where += " and showing = 0 ";
        }
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        Cursor cursor = db.query("mxquickdial",
                DatabaseConstants.QUICK_DIAL_COLUMNS,
                where, null, null, null,
                "position ASC ",
                str_limit);
        return cursor;
    }

    public final static Cursor queryChildrenLimited(long parentId, int limit) {
        return queryChildren(parentId, limit, false);
    }

    /**
     * Every query reads the full quick-dial column set from the current database, with no HAVING
     * clause.
     */
    public static Cursor query(String where, String[] args, String groupBy,
                                String orderBy) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        return db.query("mxquickdial",
                DatabaseConstants.QUICK_DIAL_COLUMNS, where, args, groupBy,
                null, orderBy);
    }

    public synchronized static HashMap<Integer, QuickDialItem> getBuiltinItems(String language) {
        HashMap<Integer, QuickDialItem> result = new HashMap<Integer, QuickDialItem>();
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        // A null language makes the selection null, so every row of the table is returned,
        // whatever its source.
        String sel = language != null ? ("source = 1 AND language = '" + language + "'") : null;
        Cursor cursor = null;
        try {
            cursor = db.query("mxquickdial", DatabaseConstants.QUICK_DIAL_COLUMNS,
                    sel, null, null, null, null);
            while (cursor.moveToNext()) {
                QuickDialItem item = readItem(cursor);
                // Several rows can share a quickDialId; the first one read is kept.
                if (!result.containsKey(item.quickDialId)) {
                    result.put(item.quickDialId, item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public synchronized static HashMap<String, QuickDialItem> getBuiltinItemsByHost() {
        HashMap<String, QuickDialItem> result = new HashMap<String, QuickDialItem>();
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        String sel = "source = 1 AND language = '" + AppConfig.getSystemLanguage() + "'";
        Cursor cursor = null;
        try {
            cursor = db.query("mxquickdial", DatabaseConstants.QUICK_DIAL_COLUMNS,
                    sel, null, null, null, null);
            while (cursor.moveToNext()) {
                QuickDialItem item = readItem(cursor);
                // Builtin entries are keyed by their url's host; rows without a host are skipped
                // and the first row per host is kept.
                Uri uri = Uri.parse(item.url);
                String host = uri.getHost();
                if (!TextUtils.isEmpty(host) && !result.containsKey(host)) {
                    result.put(host, item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Reads the row the cursor is on; the caller must position it. A null cursor gives null.
     */
    public static QuickDialItem readItem(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        QuickDialItem info;

        info = new QuickDialItem();
        info.id = DbUtils.getLong(cursor, "_id");
        info.deletable = DbUtils.getBoolean(cursor, "deletable");
        info.deleted = DbUtils.getBoolean(cursor, "deleted");
        info.position = DbUtils.getInt(cursor, "position");
        info.screen = DbUtils.getString(cursor, "screen");
        info.source = DbUtils.getInt(cursor, "source");
        info.url = DbUtils.getString(cursor, "url");
        info.title = DbUtils.getString(cursor, "title");
        info.quickDialId = DbUtils.getInt(cursor, "quickdial_id");
        String str = DbUtils.getString(cursor, "parent_id");
        // A NULL or empty parent_id becomes -1, so in memory root is always -1 however it is
        // stored; a non-numeric value makes Long.valueOf throw.
        if (TextUtils.isEmpty(str)) {
            info.parentId = -1;
        } else {
            info.parentId = Long.valueOf(str);
        }
        info.isFolder = DbUtils.getBoolean(cursor, "is_folder");
        info.iconData = DbUtils.getBlob(cursor, "icon");
        info.iconUrl = DbUtils.getString(cursor, "icon_url");
        info.userModified = DbUtils.getInt(cursor, "user_modified");
        info.language = DbUtils.getString(cursor, "language");
        info.flag = DbUtils.getInt(cursor, "flag");
        info.createTime = DbUtils.getLong(cursor, "ct");
        info.pltc = DbUtils.getInt(cursor, "pltc");
        info.showing = DbUtils.getInt(cursor, "showing");
        return info;
    }

    private static ContentValues toContentValues(QuickDialItem item) {
        ContentValues values = new ContentValues();
        values.put("quickdial_id", item.quickDialId);
        // Title, url and icon url are trimmed, and null becomes an empty string.
        values.put("title",
                StringUtils.nullToEmpty(item.title != null ? item.title.trim() : null));
        values.put("url",
                StringUtils.nullToEmpty(item.url != null ? item.url.trim() : null));
        values.put("icon_url",
                StringUtils.nullToEmpty(item.iconUrl != null ? item.iconUrl.trim() : null));
        values.put("icon", item.iconData);
        values.put("source", item.source);
        values.put("position", item.position);
        values.put("deletable", item.deletable);
        values.put("deleted", item.deleted);
        values.put("screen", item.screen);
        values.put("language", item.language);
        values.put("flag", item.flag);
        values.put("is_folder", item.isFolder);
        // _id is not written, so SQLite assigns the row id.
        values.put("parent_id", item.parentId);
        values.put("ct", item.createTime);
        values.put("pltc", item.pltc);
        values.put("showing", item.showing);
        values.put("user_modified", item.userModified);
        return values;
    }

    /**
     * 根据首页单元所在parent，得到该parent下最大position值
     *
     * @param parent 源目录，为空或为"-1"时不按parent过滤
     * @return max position
     */
    public static int getMaxPosition(String parent) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        String where = "";
        // An empty, null or "-1" parent leaves the where empty, so the maximum covers all rows in
        // the table, every level and deleted ones included.
        if (!TextUtils.isEmpty(parent) && !"-1".equals(parent)) {
            where = "parent_id = '" + parent + "'";
        }

        Cursor cursor = db.query("mxquickdial",
                new String[]{"Max(position)"}, where, null, null, null, null);
        int result = 0;
        if (cursor.moveToFirst()) {
            result = cursor.getInt(cursor.getColumnIndex("Max(position)"));
        }
        cursor.close();
        return result;
    }

    public static boolean existsUrl(String url) {
        boolean exist = false;

        // An empty or null url is never looked up and counts as absent; a failed query also yields
        // false.
        if (!TextUtils.isEmpty(url)) {
            SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();

            Cursor cursor = null;
            try {
                cursor = db.query("mxquickdial",
                        DatabaseConstants.QUICK_DIAL_COLUMNS,
                        "url =? AND deleted = 0",
                        new String[]{url}, null, null, null);

                exist = cursor.getCount() > 0;
                Logger.logDebug(LOG_TAG, "url: " + url + " count: " + cursor.getCount());
            } catch (Exception exp) {
                exp.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return exist;
    }

    /**
     * 批量更新旧quickdial表中的行
     */
    public synchronized static void applyValues(SQLiteDatabase db, HashMap<Integer, ContentValues> values) {
        // Works on the legacy "quickdial" table of the given database, one update per entry and
        // outside any transaction.
        for (Integer rowId : values.keySet()) {
            int id = rowId;
            ContentValues row = values.get(id);
            db.update("quickdial", row, "_id = " + id, null);
        }
    }

    public synchronized static void resetPositions(SQLiteDatabase db) {
        Logger.logInfo(LOG_TAG, "resetQuickDialPositon is working");
        HashMap<Integer, ContentValues> values = new HashMap<Integer, ContentValues>();
        // Rows are renumbered 0..n-1 in ascending _id order. Example: ids 3, 7 and 9 get positions
        // 0, 1 and 2.
        Cursor cursor = db.query("quickdial",
                DatabaseConstants.QUICK_DIAL_OLD_COLUMNS,
                null, null, null, null, "_id ASC");

        // With no rows the map is empty and applyValues writes nothing.
        if (cursor.getCount() == 0) {
            cursor.close();
            applyValues(db, values);
            return;
        }

        final int index = cursor.getColumnIndexOrThrow("_id");
        cursor.moveToFirst();

        int i = 0;
        while (!cursor.isAfterLast()) {
            int rowId = cursor.getInt(index);

            ContentValues contentValues = new ContentValues();
            contentValues.put("position", i);
            values.put(rowId, contentValues);
            i++;
            cursor.moveToNext();
        }
        cursor.close();
        applyValues(db, values);
    }

    public synchronized static void refreshIconUrls(final SQLiteDatabase db) {
        //把旧quickdial表的数据写入当前表
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Cursor oldCursor = db.query("quickdial", DatabaseConstants.QUICK_DIAL_OLD_COLUMNS,
                        null, null, null, null, null);
                while (oldCursor.moveToNext()) {
                    String title = oldCursor.getString(oldCursor.getColumnIndex("title"));
                    String url = oldCursor.getString(oldCursor.getColumnIndex("url"));
                    int source = oldCursor.getInt(oldCursor.getColumnIndex("source"));
                    String iconUrl = oldCursor.getString(oldCursor.getColumnIndex("icon_url"));
                    int position = oldCursor.getInt(oldCursor.getColumnIndex("position"));

                    // For source 1 rows only the last path segment of the old icon url is kept and
                    // attached to a fixed base url.
                    if (source == 1) {
                        String[] icon_urls = iconUrl.split("\\/");
                        String icon_name = icon_urls[icon_urls.length - 1];
                        iconUrl = "http://icons.example/webapp/quickdail/" + icon_name;
                    }
                    // Rows are copied without icon bytes.
                    QuickDialItem info = QuickDialItem.create(title, url, iconUrl, null, position);
                    info.source = source;
                    info.flag = 0;
                    // existerror is false, so a url already live in the current table is skipped.
                    insert(info, false);
                }
                oldCursor.close();
            }
        });
    }

}
