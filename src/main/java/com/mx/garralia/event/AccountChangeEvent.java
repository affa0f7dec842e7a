package com.mx.garralia.event;

/**
 * Posted when the signed-in account changes: the new user's id and the name of that user's
 * database.
 */
public class AccountChangeEvent {
    public String mUid;
    public String mDbName;

    public AccountChangeEvent(String uid, String dbName) {
        mUid = uid;
        mDbName = dbName;
    }

    @Override
    public String toString() {
        return "AccountChangeEvent{uid=" + mUid + ", dbName=" + mDbName + "}";
    }
}
