/*
 * Sets up the record syncer for the account_info table. It gives the modified-flag key, the server
 * data set name, the task type, and the row key and time column names.
 */
package com.mx.garralia.syncutils.impl;

import com.mx.garralia.syncutils.BaseSync;

/**
 * Syncs the password manager's account cards (account_info, "account_info_syncer", SyncEvent
 * 8388629).
 */
public class AccountInfoSync extends BaseSync {
    private static final String LOG_TAG = "AccountInfoSync";

    public AccountInfoSync() {
        // Key of the account's "modified since last sync" flag for this data set.
        tableName = "pref_account_info_data_modified";
        // Every SyncClient request sends this as "type", so it names this syncer's data set on the
        // server.
        versionKey = "pref_account_info_version";
    }

    @Override
    public int getTaskType() {
        return 8388629;
    }

    @Override
    protected String getDataTable() {
        return "account_info";
    }

    @Override
    protected String getKeyColumn() {
        return "record_key";
    }

    @Override
    protected String getTimeColumn() {
        return "updated_time";
    }

    @Override
    protected String getTag() {
        return LOG_TAG;
    }
}
