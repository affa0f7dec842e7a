/*
 * Stores private-info cards in the private_info table through CardInfoStore, adding only the
 * content column. Content is encrypted with the password key on write and decrypted on read, while
 * the title stays plain so the base class's SQL LIKE count can match it.
 */
package com.mx.garralia.pwdmaster.privateinfo;

import android.content.ContentValues;
import android.database.Cursor;

import com.mx.garralia.pwdmaster.cardbase.CardInfoStore;
import com.mx.garralia.pwdmaster.cardbase.CardItem;
import com.mx.garralia.syncutils.SyncCrypto;

/**
 * Private-info cards (title and free text, e.g. an ID or bank card) in the private_info table. The
 * content is stored encrypted.
 */
public class PrivateInfoManager extends CardInfoStore {
    private static PrivateInfoManager instance;

    /**
     * Created lazily under the class lock, so every caller shares one instance.
     */
    public static synchronized PrivateInfoManager getInstance() {
        if (instance == null) {
            instance = new PrivateInfoManager();
        }
        return instance;
    }

    private PrivateInfoManager() {
    }

    @Override
    protected String getTable() {
        return "private_info";
    }

    @Override
    protected String getSyncerName() {
        return "private_info_syncer";
    }

    @Override
    protected void putColumns(CardItem item, ContentValues values) {
        values.put("content", SyncCrypto.encryptWithPasswordKey(item.content));
    }

    @Override
    protected void readColumns(Cursor cursor, CardItem item) {
        item.content = SyncCrypto.decrypt(cursor.getString(cursor.getColumnIndex("content")));
    }

}
