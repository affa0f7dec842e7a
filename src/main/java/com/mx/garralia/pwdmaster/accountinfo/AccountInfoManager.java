/*
 * Keeps account cards in the account_info table through the CardInfoStore hooks, which supply the
 * table name, the syncer name and the conversion of card fields to and from columns. Account,
 * password and note are encrypted with the password key on write and decrypted on read; the title
 * is left to the base class.
 */
package com.mx.garralia.pwdmaster.accountinfo;

import android.content.ContentValues;
import android.database.Cursor;

import com.mx.garralia.pwdmaster.cardbase.CardInfoStore;
import com.mx.garralia.pwdmaster.cardbase.CardItem;
import com.mx.garralia.syncutils.SyncCrypto;

/**
 * Account cards (title, account, password, note) in the account_info table. Account, password
 * and note are stored encrypted.
 */
public class AccountInfoManager extends CardInfoStore {
    private static AccountInfoManager instance;

    /**
     * Lazily creates the only instance; the method is synchronized so two threads calling it first
     * cannot create two stores.
     */
    public static synchronized AccountInfoManager getInstance() {
        if (instance == null) {
            instance = new AccountInfoManager();
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain a store.
     */
    private AccountInfoManager() {
    }

    @Override
    protected String getTable() {
        return "account_info";
    }

    @Override
    protected String getSyncerName() {
        return "account_info_syncer";
    }

    @Override
    protected void putColumns(CardItem item, ContentValues values) {
        // These three encrypted columns must match the three decrypted in readColumns, or cards
        // read back garbled.
        values.put("account", SyncCrypto.encryptWithPasswordKey(item.account));
        values.put("password", SyncCrypto.encryptWithPasswordKey(item.password));
        values.put("note", SyncCrypto.encryptWithPasswordKey(item.note));
    }

    @Override
    protected void readColumns(Cursor cursor, CardItem item) {
        // Columns are read by name, so the order of the table's columns does not matter.
        item.account = SyncCrypto.decrypt(cursor.getString(cursor.getColumnIndex("account")));
        item.password = SyncCrypto.decrypt(cursor.getString(cursor.getColumnIndex("password")));
        item.note = SyncCrypto.decrypt(cursor.getString(cursor.getColumnIndex("note")));
    }

}
