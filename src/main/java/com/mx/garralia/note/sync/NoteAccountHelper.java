package com.mx.garralia.note.sync;

import android.database.sqlite.SQLiteDatabase;

import com.mx.garralia.account.AccountInfo;
import com.mx.garralia.db.BrowserDatabase;

/**
 * Ties the notes of an account's database to the account once its imports are done: notes that
 * came from the guest database count as the account's own (an = 1) from then on.
 */
public class NoteAccountHelper {

    public static void update(AccountInfo account) {
        if (account == null || "anonymous".equals(account.uid)) {
            return;
        }
        SQLiteDatabase db = BrowserDatabase.getInstance().getUserDatabase(account.uid);
        db.execSQL("UPDATE note SET an = 1 WHERE an = 0");
    }
}
