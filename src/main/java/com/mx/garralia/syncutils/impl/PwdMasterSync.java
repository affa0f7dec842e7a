package com.mx.garralia.syncutils.impl;

import com.mx.garralia.pwdmaster.autofill.ImportAutoFillDataHelper;
import com.mx.garralia.syncutils.BaseSync;
import com.mx.garralia.syncutils.ImportAlertController;

/**
 * Syncs the saved website passwords (mxmagicfill, "auto_fill_syncer", SyncEvent 8388627). Before
 * the upload it imports the guest's saved passwords when a guest-data import asks for them.
 */
public class PwdMasterSync extends BaseSync {
    private static final String LOG_TAG = "PwdMasterSync";

    public PwdMasterSync() {
        tableName = "pref_auto_fill_data_modified";
        versionKey = "pref_auto_fill_version";
    }

    @Override
    public int getTaskType() {
        return 8388627;
    }

    @Override
    protected String getDataTable() {
        return "mxmagicfill";
    }

    @Override
    protected String getKeyColumn() {
        return "record_id";
    }

    @Override
    protected String getTimeColumn() {
        return "last_updated_time";
    }

    /** Guest passwords are copied in (the helper posts the ImportEvent) when an import runs. */
    @Override
    public boolean prepareUpload() {
        if (ImportAlertController.getInstance().shouldImport("pwd_master")) {
            logMessage("import guest passwords");
            ImportAutoFillDataHelper.importDefaultData(getDatabase());
        }
        return true;
    }

    @Override
    protected String getTag() {
        return LOG_TAG;
    }
}
