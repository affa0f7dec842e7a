/*
 * Sets up the record syncer for the private_info table. It differs from AccountInfoSync only in
 * its keys, task type, table and tag.
 */
package com.mx.garralia.syncutils.impl;

import com.mx.garralia.syncutils.BaseSync;

/**
 * Syncs the password manager's private cards (private_info, "private_info_syncer", SyncEvent
 * 8388630).
 */
public class PrivateInfoSync extends BaseSync {
    private static final String LOG_TAG = "PrivateInfoSync";

    public PrivateInfoSync() {
        // Key of the account's "modified since last sync" flag for the private cards.
        tableName = "pref_private_info_data_modified";
        // Sent as "type" in each SyncClient request, so the server keeps the private cards apart
        // from the other data sets.
        versionKey = "pref_private_info_version";
    }

    @Override
    public int getTaskType() {
        return 8388630;
    }

    @Override
    protected String getDataTable() {
        return "private_info";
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
