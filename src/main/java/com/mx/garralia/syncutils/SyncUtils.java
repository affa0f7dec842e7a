package com.mx.garralia.syncutils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.mx.garralia.account.AccountInfo;
import com.mx.garralia.analytics.AppConfig;
import com.mx.brisarex.utils.AppContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by the syncers: per-account integers (stored data versions), the request header
 * ("base") that every sync request carries, the return code of a server answer, and the JSON form
 * of a record table that the record syncers upload and download.
 */
public class SyncUtils {
    private static final String PREFS_NAME = "mx_sync_prefs";

    public static boolean setAccountInt(String key, int value, String account) {
        return AppContext.getAppContext().getSharedPreferences(PREFS_NAME, 0).edit()
                .putInt(account + "_" + key, value).commit();
    }

    public static int getAccountInt(String key, String account) {
        return AppContext.getAppContext().getSharedPreferences(PREFS_NAME, 0)
                .getInt(account + "_" + key, 0);
    }

    /**
     * Copies "code" of the answer into the result (a missing code counts as no answer) and "msg"
     * into its result text, or into its error when the code is not 0.
     */
    public static void applyRetCode(JSONObject json, SyncResult result) {
        int code = json.optInt("code", SyncResult.CODE_NO_RESPONSE);
        result.setRetCode(code);
        String msg = json.optString("msg", null);
        if (code == 0) {
            result.setResult(msg);
        } else {
            result.setError(msg != null ? msg : "code " + code);
        }
    }

    /** The "base" object of a sync request: who asks, with which token, from which client. */
    public static JSONObject buildRequestParams(AccountInfo ai) throws JSONException {
        JSONObject base = new JSONObject();
        base.put("uid", ai.uid);
        base.put("token", ai.token == null ? "" : ai.token);
        base.put("region", ai.domainSuffix == null ? "" : ai.domainSuffix);
        base.put("app", "mxa");
        base.put("app_ver", AppConfig.versionCode);
        base.put("device", AppConfig.androidId == null ? "" : AppConfig.androidId);
        base.put("os", "android");
        base.put("os_ver", Build.VERSION.SDK_INT);
        base.put("lang", AppConfig.getSystemLanguage());
        return base;
    }

    /** All rows of table (all columns, blobs left out) as a JSON array of objects. */
    public static JSONArray exportTable(SQLiteDatabase db, String table) throws JSONException {
        JSONArray rows = new JSONArray();
        Cursor cursor = db.rawQuery("SELECT * FROM " + table, null);
        try {
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            row.put(cursor.getColumnName(i), cursor.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.put(cursor.getColumnName(i), cursor.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            row.put(cursor.getColumnName(i), cursor.getString(i));
                            break;
                        default:
                            break;
                    }
                }
                rows.put(row);
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    /**
     * Applies downloaded rows to table in one transaction. Without local changes the table ends
     * up holding exactly the given rows. With local changes (keepLocal) rows that exist only
     * locally stay, and a row present on both sides is replaced only when the server copy's
     * timeColumn is not older. Fields that are not columns of the table are skipped.
     */
    public static void importTable(SQLiteDatabase db, String table, String keyColumn, String timeColumn,
            JSONArray rows, boolean keepLocal)
            throws JSONException {
        java.util.Set<String> columns = new java.util.HashSet<String>();
        Cursor info = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (info.moveToNext()) {
                columns.add(info.getString(info.getColumnIndex("name")));
            }
        } finally {
            info.close();
        }
        db.beginTransaction();
        try {
            java.util.List<String> keys = new java.util.ArrayList<String>();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                ContentValues values = new ContentValues();
                java.util.Iterator<String> names = row.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    if (!columns.contains(name) || row.isNull(name)) {
                        continue;
                    }
                    Object value = row.get(name);
                    if (value instanceof Double || value instanceof Float) {
                        values.put(name, ((Number) value).doubleValue());
                    } else if (value instanceof Number) {
                        values.put(name, ((Number) value).longValue());
                    } else {
                        values.put(name, String.valueOf(value));
                    }
                }
                if (values.containsKey(keyColumn)) {
                    keys.add(values.getAsString(keyColumn));
                    if (keepLocal && isLocalNewer(db, table, keyColumn, timeColumn, values)) {
                        continue;
                    }
                    db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            StringBuilder where = new StringBuilder();
            for (int i = 0; i < keys.size(); i++) {
                where.append(i == 0 ? "?" : ",?");
            }
            // with keepLocal, local-only rows stay for the upload that follows
            if (!keepLocal && keys.isEmpty()) {
                db.delete(table, null, null);
            } else if (!keepLocal) {
                db.delete(table, keyColumn + " NOT IN (" + where + ")", keys.toArray(new String[keys.size()]));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static boolean isLocalNewer(SQLiteDatabase db, String table, String keyColumn, String timeColumn,
            ContentValues server) {
        Long serverTime = server.getAsLong(timeColumn);
        Cursor cursor = db.rawQuery("SELECT " + timeColumn + " FROM " + table + " WHERE " + keyColumn + "=?",
                new String[]{server.getAsString(keyColumn)});
        try {
            return cursor.moveToFirst() && serverTime != null && cursor.getLong(0) > serverTime;
        } finally {
            cursor.close();
        }
    }
}
