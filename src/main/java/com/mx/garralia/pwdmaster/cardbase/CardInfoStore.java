package com.mx.garralia.pwdmaster.cardbase;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.syncutils.SyncManager;
import com.mx.brisarex.utils.BitmapUtils;
import com.mx.brisarex.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Cards of one table (account_info or private_info) of the current user's database. Subclasses
 * say which columns hold which card field; secret columns are stored encrypted.
 */
public abstract class CardInfoStore {
    private static final String TAG = "CardInfoStore";

    /** Table name. */
    protected abstract String getTable();

    /** Name of the syncer that uploads the table. */
    protected abstract String getSyncerName();

    /** Writes the table-specific columns (secret ones encrypted). */
    protected abstract void putColumns(CardItem item, ContentValues values);

    /** Reads the table-specific columns (secret ones decrypted). */
    protected abstract void readColumns(Cursor cursor, CardItem item);

    protected SQLiteDatabase db() {
        return BrowserDatabase.getInstance().getCurrentDatabase();
    }

    /** Number of cards, or of those whose title contains the keyword. */
    public int getCount(String keyword) {
        SQLiteDatabase db = db();
        if (db == null) {
            return 0;
        }
        Cursor cursor = TextUtils.isEmpty(keyword)
                ? db.rawQuery("SELECT COUNT(*) FROM " + getTable(), null)
                : db.rawQuery("SELECT COUNT(*) FROM " + getTable() + " WHERE title LIKE ?",
                new String[]{"%" + keyword + "%"});
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /** All cards, most recently changed first when newestFirst, else oldest first. */
    public List<CardItem> getCards(boolean newestFirst) {
        return query(null, null, "updated_time " + (newestFirst ? "DESC" : "ASC"));
    }

    /**
     * Cards whose title contains the keyword, or whose secret text does (these are encrypted on
     * disk, so they are matched after decryption).
     */
    public List<CardItem> searchCards(String keyword) {
        List<CardItem> result = new ArrayList<>();
        if (TextUtils.isEmpty(keyword)) {
            return result;
        }
        String lower = keyword.toLowerCase();
        for (CardItem item : getCards(true)) {
            if (contains(item.title, lower) || contains(item.account, lower)
                    || contains(item.note, lower) || contains(item.content, lower)) {
                result.add(item);
            }
        }
        return result;
    }

    private static boolean contains(String text, String lowerKeyword) {
        return text != null && text.toLowerCase().contains(lowerKeyword);
    }

    /** The card with this id, or null. */
    public CardItem getCard(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        List<CardItem> list = query("record_key = ?", new String[]{id}, null);
        return list.isEmpty() ? null : list.get(0);
    }

    private List<CardItem> query(String where, String[] args, String orderBy) {
        List<CardItem> list = new ArrayList<>();
        SQLiteDatabase db = db();
        if (db == null) {
            return list;
        }
        Cursor cursor = null;
        try {
            cursor = db.query(getTable(), null, where, args, null, null, orderBy);
            while (cursor.moveToNext()) {
                CardItem item = new CardItem();
                item.id = cursor.getString(cursor.getColumnIndex("record_key"));
                item.title = nonNull(cursor.getString(cursor.getColumnIndex("title")));
                item.iconId = cursor.getInt(cursor.getColumnIndex("res_id"));
                item.version = nonNull(cursor.getString(cursor.getColumnIndex("version")));
                item.createTime = cursor.getLong(cursor.getColumnIndex("create_time"));
                item.updatedTime = cursor.getLong(cursor.getColumnIndex("updated_time"));
                item.createFrom = cursor.getString(cursor.getColumnIndex("create_from"));
                item.modifyFrom = cursor.getString(cursor.getColumnIndex("modify_from"));
                readColumns(cursor, item);
                list.add(item);
            }
        } catch (RuntimeException e) {
            Logger.logError(TAG, getTable() + " query failed: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    protected static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * Inserts a new card (one without id gets a new one) or updates the stored one, and marks the
     * table for upload.
     */
    public boolean saveCard(CardItem item) {
        SQLiteDatabase db = db();
        if (db == null || item == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        item.updatedTime = now;
        item.modifyFrom = "android";
        boolean isNew = TextUtils.isEmpty(item.id) || getCard(item.id) == null;
        if (TextUtils.isEmpty(item.id)) {
            item.id = BitmapUtils.randomUuid();
        }
        if (isNew) {
            item.createTime = now;
            item.createFrom = "android";
        }
        ContentValues values = new ContentValues();
        values.put("record_key", item.id);
        values.put("title", item.title);
        values.put("res_id", item.iconId);
        values.put("version", item.version);
        values.put("create_time", item.createTime);
        values.put("updated_time", item.updatedTime);
        values.put("create_from", item.createFrom);
        values.put("modify_from", item.modifyFrom);
        putColumns(item, values);
        boolean ok = isNew ? db.insert(getTable(), null, values) != -1
                : db.update(getTable(), values, "record_key = ?", new String[]{item.id}) > 0;
        if (ok) {
            markChanged();
        }
        return ok;
    }

    /** Deletes the card with this id and marks the table for upload. */
    public boolean deleteCard(String id) {
        SQLiteDatabase db = db();
        if (db == null || TextUtils.isEmpty(id)) {
            return false;
        }
        boolean ok = db.delete(getTable(), "record_key = ?", new String[]{id}) > 0;
        if (ok) {
            markChanged();
        }
        return ok;
    }

    private void markChanged() {
        SyncManager manager = SyncManager.getInstance();
        if (manager.findSyncer(getSyncerName()) != null) {
            manager.setSyncEnabled(true, getSyncerName());
        }
    }
}
