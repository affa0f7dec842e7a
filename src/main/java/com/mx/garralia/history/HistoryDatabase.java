package com.mx.garralia.history;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mx.garralia.db.BrowserDatabase;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The visited pages, in the history table of the user's database (title, url, visits,
 * last_visit, add_to_qa). One row per url; a new visit updates its title, count and time.
 */
public class HistoryDatabase {
    public static final String TABLE = "history";
    /** Rows older than this are removed when the history page is first opened on a day. */
    public static final long EXPIRE_MILLIS = 30L * 24 * 60 * 60 * 1000;
    private static final String[] COLUMNS = {"_id", "title", "url", "visits", "last_visit"};

    /**
     * One visited page; a row with neither url nor title is used by the list as a date label.
     */
    public static class HistoryItem {
        public long id;
        public String url;
        public String title;
        /** Time of the last visit, in milliseconds. */
        public long time;
        public int visits;

        /**
         * Start of the day of the last visit.
         */
        public long getDate() {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTimeInMillis();
        }
    }

    private static SQLiteDatabase db() {
        return BrowserDatabase.getInstance().getCurrentDatabase();
    }

    /**
     * Records a visit now.
     */
    public static void addRecord(String url, String title) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        SQLiteDatabase db = db();
        long now = System.currentTimeMillis();
        Cursor cursor = db.query(TABLE, new String[]{"_id", "visits"}, "url = ?", new String[]{url}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put("title", title);
                values.put("visits", cursor.getInt(1) + 1);
                values.put("last_visit", now);
                db.update(TABLE, values, "_id = ?", new String[]{String.valueOf(cursor.getLong(0))});
            } else {
                ContentValues values = new ContentValues();
                values.put("title", title);
                values.put("url", url);
                values.put("visits", 1);
                values.put("last_visit", now);
                values.put("add_to_qa", 0);
                db.insert(TABLE, null, values);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Pages whose title or url holds the keyword, newest first; every page for an empty keyword.
     */
    public static ArrayList<HistoryItem> queryByKeyword(String keyword) {
        Cursor cursor;
        if (TextUtils.isEmpty(keyword)) {
            cursor = db().query(TABLE, COLUMNS, null, null, null, null, "last_visit DESC");
        } else {
            String like = "%" + keyword.replace("%", "\\%").replace("_", "\\_") + "%";
            cursor = db().query(TABLE, COLUMNS, "title LIKE ? ESCAPE '\\' OR url LIKE ? ESCAPE '\\'",
                    new String[]{like, like}, null, null, "last_visit DESC");
        }
        return toItems(cursor);
    }

    public static Cursor queryAll() {
        return db().query(TABLE, COLUMNS, null, null, null, null, "last_visit DESC");
    }

    /**
     * Pages that were added to quick access.
     */
    public static Cursor queryDefault() {
        return db().query(TABLE, COLUMNS, "add_to_qa = 1", null, null, null, "last_visit DESC");
    }

    /**
     * Pages last visited in [start, end).
     */
    public static Cursor queryBetween(long start, long end) {
        return db().query(TABLE, COLUMNS, "last_visit >= ? AND last_visit < ?",
                new String[]{String.valueOf(start), String.valueOf(end)}, null, null, "last_visit DESC");
    }

    public static void deleteRecord(HistoryItem item) {
        if (item.id > 0) {
            db().delete(TABLE, "_id = ?", new String[]{String.valueOf(item.id)});
        } else if (item.url != null) {
            db().delete(TABLE, "url = ?", new String[]{item.url});
        }
    }

    /**
     * Drops pages not visited within EXPIRE_MILLIS.
     */
    public static void removeExpired() {
        long limit = System.currentTimeMillis() - EXPIRE_MILLIS;
        db().delete(TABLE, "last_visit < ?", new String[]{String.valueOf(limit)});
    }

    private static ArrayList<HistoryItem> toItems(Cursor cursor) {
        ArrayList<HistoryItem> items = new ArrayList<>();
        if (cursor == null) {
            return items;
        }
        try {
            while (cursor.moveToNext()) {
                HistoryItem item = new HistoryItem();
                item.id = cursor.getLong(0);
                item.title = cursor.getString(1);
                item.url = cursor.getString(2);
                item.visits = cursor.getInt(3);
                item.time = cursor.getLong(4);
                items.add(item);
            }
        } finally {
            cursor.close();
        }
        return items;
    }
}
