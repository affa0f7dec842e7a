/*
 * Static helpers over a SQLite "bookmark" table and a set of boolean preference flags. The table
 * helpers insert a batch in one transaction, delete rows matching an optional caller selection,
 * and list the children of a parent ordered by position. The flag helpers build a preference key,
 * then read it through PreferenceUtils (false when never written) or write it back. Per-account
 * keys append the account id, while the anonymous flag uses one fixed key.
 */
package com.mx.garralia.note.importer;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.db.DatabaseConstants;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.PreferenceUtils;

import java.util.ArrayList;

public class BookmarkImportHelper {
    public static int insertBookmarks(SQLiteDatabase db, ArrayList<ContentValues> list) {
        // The loop runs inside one transaction, so all rows commit together instead of once per
        // insert. The method returns 0 whatever the inserts produce.
        db.beginTransaction();
        for (ContentValues v : list) {
            // The second argument names the column SQLite fills with NULL when a ContentValues is
            // empty, so an empty entry still inserts a row.
            db.insert("bookmark", "url", v);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        return 0;
    }

    public static int deleteBookmarks(SQLiteDatabase db, String selection, String[] selectionArgs) {
        StringBuilder whereClause = new StringBuilder(256);
        // A null or empty selection leaves the clause empty. SQLiteDatabase.delete then runs with
        // no WHERE and removes every bookmark row.
        if (null != selection && selection.length() > 0) {
            if (whereClause.length() > 0) {
                whereClause.append(" AND ");
            }
            whereClause.append('(');
            whereClause.append(selection);
            whereClause.append(')');
        }
        return db.delete("bookmark", whereClause.toString(), selectionArgs);
    }

    public static final Cursor queryBookmarksByParent(SQLiteDatabase db, long parentId) {
        // A null database falls back to the current database from BrowserDatabase.
        if (db == null) {
            db = BrowserDatabase.getInstance().getCurrentDatabase();
        }
        return db.query("bookmark", DatabaseConstants.BOOKMARK_COLUMNS, "parent = ?", new String[]{Long.toString(parentId)}, null, null,
                "position asc ");
    }

    public static String getBookmarkImportKey(String accountId) {
        // Example: account "a1" gives the key "bookmark_import_a1".
        return "bookmark_import_" + accountId;
    }

    public static boolean isBookmarkImported(String accountId) {
        return PreferenceUtils.getPreferences(AppContext.getAppContext()).getBoolean(getBookmarkImportKey(accountId), false);
    }

    public static void setBookmarkImported(String accountId, boolean flag) {
        PreferenceUtils.putBoolean(AppContext.getAppContext(), getBookmarkImportKey(accountId), flag);
    }

    public static String getBookmarkImportToDbKey(String accountId) {
        return "bookmark_import_to_db_" + accountId;
    }

    public static boolean isBookmarkImportedToDb(String accountId) {
        return PreferenceUtils.getPreferences(AppContext.getAppContext()).getBoolean(getBookmarkImportToDbKey(accountId), false);
    }

    public static void setBookmarkImportedToDb(String accountId, boolean flag) {
        PreferenceUtils.putBoolean(AppContext.getAppContext(), getBookmarkImportToDbKey(accountId), flag);
    }

    public static String getAnonymousImportKey() {
        return "Anonymous_import_anonymous";
    }

    public static boolean isAnonymousImported() {
        return PreferenceUtils.getPreferences(AppContext.getAppContext()).getBoolean(getAnonymousImportKey(), false);
    }

    public static void setAnonymousImported(boolean flag) {
        PreferenceUtils.putBoolean(AppContext.getAppContext(), getAnonymousImportKey(), flag);
    }
}
