/*
 * Maps saved logins between the mxmagicfill table of whichever database is current and
 * AutoFillEntry objects. toValues and fromCursor are the two column mappings, and read runs a
 * query and builds entries, decrypting passwords only when asked. queryEntries turns a list of
 * domains into an OR clause that matches each host exactly or as a subdomain, and queryByHost
 * wraps it for one host. insertEntry and exists take an explicit database and store rows as given.
 * updateUsedTime, updatePassword and delete change the current database by record_id.
 */
package com.mx.garralia.pwdmaster.autofill.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.pwdmaster.autofill.AutoFillEntry;
import com.mx.garralia.syncutils.SyncCrypto;
import com.mx.brisarex.utils.CryptoUtils;
import com.mx.brisarex.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes saved website logins in the mxmagicfill table of the current user's database.
 * Passwords are stored encrypted (SyncCrypto); the query methods here that feed filling and the
 * list hand them out decrypted.
 */
public class AutoFillChecker {
    private static final String TAG = "AutoFillChecker";
    static final String TABLE = "mxmagicfill";

    /**
     * Looked up on each call, so every operation follows the database current at that moment; read
     * returns an empty list when this is null.
     */
    private static SQLiteDatabase db() {
        return BrowserDatabase.getInstance().getCurrentDatabase();
    }

    /**
     * The signature (total_data) over the fields a login is made of, recomputed whenever one of
     * them changes.
     */
    public static String computeSignature(AutoFillEntry entry) {
        StringBuilder sb = new StringBuilder();
        sb.append(entry.rawUrl).append('|').append(entry.host).append('|').append(entry.title)
                .append('|').append(entry.username).append('|').append(entry.password)
                .append('|').append(entry.modifyFrom);
        return CryptoUtils.md5Hex(sb.toString());
    }

    /**
     * Column names here must mirror fromCursor; a column added on one side must be added on the
     * other.
     */
    static ContentValues toValues(AutoFillEntry entry) {
        ContentValues values = new ContentValues();
        values.put("record_id", entry.recordId);
        values.put("rawUrl", entry.rawUrl);
        values.put("host", entry.host);
        values.put("title", entry.title);
        values.put("username", entry.username);
        values.put("password", entry.password);
        values.put("icon_url", entry.iconUrl);
        values.put("last_updated_time", entry.lastUpdatedTime);
        values.put("create_from", entry.createFrom);
        values.put("modify_from", entry.modifyFrom);
        values.put("total_data", entry.totalData);
        values.put("extra_data", entry.extraData);
        values.put("extra", entry.extra);
        return values;
    }

    static AutoFillEntry fromCursor(Cursor c, boolean decrypt) {
        AutoFillEntry entry = new AutoFillEntry();
        entry.recordId = c.getString(c.getColumnIndex("record_id"));
        entry.rawUrl = c.getString(c.getColumnIndex("rawUrl"));
        entry.host = c.getString(c.getColumnIndex("host"));
        entry.title = c.getString(c.getColumnIndex("title"));
        entry.username = c.getString(c.getColumnIndex("username"));
        entry.password = c.getString(c.getColumnIndex("password"));
        entry.iconUrl = c.getString(c.getColumnIndex("icon_url"));
        entry.lastUpdatedTime = c.getLong(c.getColumnIndex("last_updated_time"));
        entry.createFrom = c.getString(c.getColumnIndex("create_from"));
        entry.modifyFrom = c.getString(c.getColumnIndex("modify_from"));
        entry.totalData = c.getString(c.getColumnIndex("total_data"));
        entry.extraData = c.getString(c.getColumnIndex("extra_data"));
        entry.extra = c.getString(c.getColumnIndex("extra"));
        // A null username becomes "", so display and comparison code never sees null.
        if (entry.username == null) {
            entry.username = "";
        }
        // With decrypt false the password stays as stored, which is what sync and import rows
        // need; AutoFillSearcher.query passes false.
        if (decrypt) {
            entry.password = SyncCrypto.decrypt(entry.password);
        }
        return entry;
    }

    /**
     * Empty list for a null database. A RuntimeException while querying or reading is logged and
     * the rows collected so far are returned. The cursor is closed in every case.
     */
    static List<AutoFillEntry> read(SQLiteDatabase database, String sql, String[] args, boolean decrypt) {
        List<AutoFillEntry> list = new ArrayList<AutoFillEntry>();
        if (database == null) {
            return list;
        }
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, args);
            while (cursor.moveToNext()) {
                list.add(fromCursor(cursor, decrypt));
            }
        } catch (RuntimeException e) {
            Logger.logError(TAG, "query failed: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Logins whose host is one of the domains or a subdomain of one, newest first, passwords in
     * plain text.
     */
    public static List<AutoFillEntry> queryEntries(List<String> domains) {
        List<AutoFillEntry> result = new ArrayList<AutoFillEntry>();
        if (domains == null || domains.isEmpty()) {
            return result;
        }
        // Each domain adds two conditions and two arguments. For ["example.com", "a.example.com"]
        // the clause is "host = ? OR host LIKE ? OR host = ? OR host LIKE ?" with the arguments
        // example.com, %.example.com, a.example.com and %.a.example.com.
        StringBuilder where = new StringBuilder();
        List<String> args = new ArrayList<String>();
        for (String domain : domains) {
            // " OR " goes only between groups, never before the first.
            if (where.length() > 0) {
                where.append(" OR ");
            }
            where.append("host = ? OR host LIKE ?");
            args.add(domain);
            args.add("%." + domain);
        }
        // The newest last_updated_time comes first.
        return read(db(), "SELECT * FROM " + TABLE + " WHERE " + where
                + " ORDER BY last_updated_time DESC", args.toArray(new String[args.size()]), true);
    }

    /** Logins saved for the domain (or its subdomains), passwords in plain text. */
    public static List<AutoFillEntry> queryByHost(String host) {
        List<String> domains = new ArrayList<String>();
        // An empty or null host leaves the list empty, and queryEntries then returns no rows
        // without touching the database.
        if (!TextUtils.isEmpty(host)) {
            domains.add(host);
        }
        return queryEntries(domains);
    }

    /** Inserts a row as given (password already encrypted). */
    public static boolean insertEntry(SQLiteDatabase database, AutoFillEntry entry) {
        // A record id is required. SQLiteDatabase.insert returns -1 on failure, so true means a
        // row was added.
        if (database == null || entry == null || TextUtils.isEmpty(entry.recordId)) {
            return false;
        }
        return database.insert(TABLE, null, toValues(entry)) != -1;
    }

    public static boolean exists(SQLiteDatabase database, String recordId) {
        if (database == null || TextUtils.isEmpty(recordId)) {
            return false;
        }
        // True when at least one row carries the id; only the id column is fetched.
        Cursor cursor = database.rawQuery("SELECT record_id FROM " + TABLE + " WHERE record_id = ?",
                new String[]{recordId});
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    /** Marks the login as used now. */
    public static boolean updateUsedTime(AutoFillEntry entry) {
        if (entry == null || TextUtils.isEmpty(entry.recordId)) {
            return false;
        }
        // Seconds, the same unit as the stored column. The entry is changed even when the update
        // below matches no row.
        entry.lastUpdatedTime = System.currentTimeMillis() / 1000;
        ContentValues values = new ContentValues();
        values.put("last_updated_time", entry.lastUpdatedTime);
        return db().update(TABLE, values, "record_id = ?", new String[]{entry.recordId}) > 0;
    }

    /**
     * Stores a new plain-text password (encrypted) with the entry's current signature and
     * modify_from. The entry keeps the plain password afterwards.
     */
    public static boolean updatePassword(AutoFillEntry entry, String newPassword) {
        if (entry == null || TextUtils.isEmpty(entry.recordId) || newPassword == null) {
            return false;
        }
        // Encryption happens first; an empty result returns false before the entry or the row is
        // touched.
        String encrypted = SyncCrypto.encryptWithPasswordKey(newPassword);
        if (TextUtils.isEmpty(encrypted)) {
            return false;
        }
        // The entry keeps the plain password, like entries read with decryption.
        entry.password = newPassword;
        entry.lastUpdatedTime = System.currentTimeMillis() / 1000;
        ContentValues values = new ContentValues();
        values.put("password", encrypted);
        values.put("last_updated_time", entry.lastUpdatedTime);
        // computeSignature is not called here, so modify_from and total_data are written exactly
        // as the caller left them on the entry.
        values.put("modify_from", entry.modifyFrom);
        values.put("total_data", entry.totalData);
        // True only when a row with this record id was changed.
        return db().update(TABLE, values, "record_id = ?", new String[]{entry.recordId}) > 0;
    }

    /** Deletes the login with this record id from the current database. */
    public static boolean delete(String recordId) {
        if (TextUtils.isEmpty(recordId)) {
            return false;
        }
        // True when a row was removed. An unknown id gives false.
        return db().delete(TABLE, "record_id = ?", new String[]{recordId}) > 0;
    }
}
