/*
 * Reads and writes unlock records in the device_record table of the current browser database
 * through one lazily created instance. Each method fetches the database first, and when there is
 * none it gives false, an empty list or null, or does nothing. FLAG_NOT_UPLOADED in extra_data
 * marks pending uploads: save stores whatever flag the record carries, getPendingRecords selects
 * by it, and markUploaded clears it. All reads go through query, which sorts by updated_time
 * descending.
 */
package com.mx.garralia.pwdmaster.securityinfo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;

import com.mx.garralia.db.BrowserDatabase;
import com.mx.brisarex.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The unlock records of the current user (device_record table).
 */
public class SecurityInfoStore {
    private static final String TAG = "SecurityInfoStore";
    private static final String TABLE = "device_record";
    /** extra_data of a record that still has to be uploaded. */
    static final String FLAG_NOT_UPLOADED = "extra_data_for_add_flag";
    private static SecurityInfoStore instance;

    public static synchronized SecurityInfoStore getInstance() {
        if (instance == null) {
            instance = new SecurityInfoStore();
        }
        return instance;
    }

    private SecurityInfoStore() {
    }

    /**
     * Fetched on each call rather than cached, so each operation uses whichever database is
     * current at that moment.
     */
    private SQLiteDatabase db() {
        return BrowserDatabase.getInstance().getCurrentDatabase();
    }

    /**
     * Stores the record, replacing one with the same id. With replace false an existing record is
     * kept as it is.
     */
    public boolean save(SecurityInfo info, boolean replace) {
        SQLiteDatabase db = db();
        // A record without an id is rejected; markUploaded finds rows by that id.
        if (db == null || info == null || TextUtils.isEmpty(info.deviceId)) {
            return false;
        }
        // This changes the caller's object: an empty name is filled with this device's
        // manufacturer and model, so maker M and model X give "M X".
        if (TextUtils.isEmpty(info.deviceName)) {
            info.deviceName = Build.MANUFACTURER + " " + Build.MODEL;
        }
        ContentValues values = new ContentValues();
        values.put("record_key", info.deviceId);
        values.put("updated_time", info.timestamp);
        values.put("device_type", info.deviceType);
        values.put("ip_address", info.extraInfo);
        values.put("extra_data", info.extraData);
        values.put("local_time", info.timeText);
        values.put("address", info.accountId);
        values.put("online", info.hasExtra);
        values.put("device_name", info.deviceName);
        // replace true overwrites a conflicting row; false leaves the existing row, and its upload
        // flag, as they are.
        long row = db.insertWithOnConflict(TABLE, null, values,
                replace ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_IGNORE);
        Logger.logDebug(TAG, "save " + info.deviceId + " row=" + row);
        // insertWithOnConflict reports -1 when no row was written.
        return row != -1;
    }

    /** All records, newest first. */
    public List<SecurityInfo> getRecords() {
        return query(null, null);
    }

    /** Records not uploaded yet. */
    public List<SecurityInfo> getPendingRecords() {
        return query("extra_data = ?", new String[]{FLAG_NOT_UPLOADED});
    }

    /** The newest record, or null. */
    public SecurityInfo getLatest() {
        // Loads every row just to take the first, which under the descending order has the largest
        // updated_time.
        List<SecurityInfo> list = getRecords();
        return list.isEmpty() ? null : list.get(0);
    }

    /** Clears the not-uploaded mark of the records. */
    public void markUploaded(List<SecurityInfo> records) {
        SQLiteDatabase db = db();
        if (db == null) {
            return;
        }
        ContentValues values = new ContentValues();
        // The same values serve every row; only the where argument changes.
        values.put("extra_data", "");
        for (SecurityInfo info : records) {
            // The in-memory objects are cleared as well, so the caller's list agrees with the
            // table.
            info.extraData = "";
            // Rows are matched by record_key; an id that is no longer in the table updates
            // nothing.
            db.update(TABLE, values, "record_key = ?", new String[]{info.deviceId});
        }
    }

    private List<SecurityInfo> query(String where, String[] args) {
        List<SecurityInfo> list = new ArrayList<>();
        SQLiteDatabase db = db();
        if (db == null) {
            return list;
        }
        Cursor c = null;
        try {
            // A null where and null args select every row, and the ordering puts the newest at
            // index 0.
            c = db.query(TABLE, null, where, args, null, null, "updated_time DESC");
            while (c.moveToNext()) {
                SecurityInfo info = new SecurityInfo();
                info.deviceId = c.getString(c.getColumnIndex("record_key"));
                info.timestamp = c.getLong(c.getColumnIndex("updated_time"));
                info.deviceType = c.getInt(c.getColumnIndex("device_type"));
                info.extraInfo = c.getString(c.getColumnIndex("ip_address"));
                info.extraData = c.getString(c.getColumnIndex("extra_data"));
                info.timeText = c.getString(c.getColumnIndex("local_time"));
                info.accountId = c.getString(c.getColumnIndex("address"));
                // SQLite has no boolean type, so the flag that save wrote is read back as a
                // nonzero integer.
                info.hasExtra = c.getInt(c.getColumnIndex("online")) != 0;
                info.deviceName = c.getString(c.getColumnIndex("device_name"));
                list.add(info);
            }
        } catch (RuntimeException e) {
            Logger.logError(TAG, "query failed: " + e);
        } finally {
            // The cursor is closed on every path, including after an exception.
            if (c != null) {
                c.close();
            }
        }
        return list;
    }
}
