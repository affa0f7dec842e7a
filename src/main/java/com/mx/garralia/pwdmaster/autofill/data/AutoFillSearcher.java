package com.mx.garralia.pwdmaster.autofill.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.pwdmaster.autofill.AutoFillEntry;

import java.util.List;

/**
 * Lists, counts and searches the saved website logins of the current user.
 */
public class AutoFillSearcher {
    private static AutoFillSearcher instance;

    public static synchronized AutoFillSearcher getInstance() {
        if (instance == null) {
            instance = new AutoFillSearcher();
        }
        return instance;
    }

    private AutoFillSearcher() {
    }

    private static String[] likeArgs(String keyword) {
        String like = "%" + keyword + "%";
        return new String[]{like, like, like};
    }

    /**
     * Number of saved logins, or of those whose title, address or username contain the keyword
     * (null or empty: all).
     */
    public int count(String keyword) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        if (db == null) {
            return 0;
        }
        Cursor cursor = TextUtils.isEmpty(keyword)
                ? db.rawQuery("SELECT COUNT(*) FROM " + AutoFillChecker.TABLE, null)
                : db.rawQuery("SELECT COUNT(*) FROM " + AutoFillChecker.TABLE
                + " WHERE title LIKE ? OR rawUrl LIKE ? OR username LIKE ?", likeArgs(keyword));
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * The saved logins, newest first, passwords in plain text; filtered by the keyword in title,
     * address or username when one is given.
     */
    public List<AutoFillEntry> search(String keyword) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        if (TextUtils.isEmpty(keyword)) {
            return AutoFillChecker.read(db, "SELECT * FROM " + AutoFillChecker.TABLE
                    + " ORDER BY last_updated_time DESC", null, true);
        }
        return AutoFillChecker.read(db, "SELECT * FROM " + AutoFillChecker.TABLE
                + " WHERE title LIKE ? OR rawUrl LIKE ? OR username LIKE ?"
                + " ORDER BY last_updated_time DESC", likeArgs(keyword), true);
    }

    /** Rows of an mxmagicfill query on the given database, passwords as stored. */
    public List<AutoFillEntry> query(SQLiteDatabase db, String sql) {
        return AutoFillChecker.read(db, sql, null, false);
    }
}
