package com.mx.garralia.pwdmaster.autofill;

import java.io.Serializable;

/**
 * One saved website login, a row of the mxmagicfill table. The password is kept as stored
 * (encrypted) by rows read for sync and import, and in plain text by rows read for filling and
 * showing (see {@link com.mx.garralia.pwdmaster.autofill.data.AutoFillChecker}).
 */
public class AutoFillEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    /** record_id */
    public String recordId;
    /** rawUrl: the page the form was submitted on. */
    public String rawUrl;
    public String host;
    public String title;
    public String username;
    public String password;
    /** icon_url */
    public String iconUrl;
    /** last_updated_time, in seconds. */
    public long lastUpdatedTime;
    /** create_from */
    public String createFrom;
    /** modify_from */
    public String modifyFrom;
    /** total_data: signature over the stored fields. */
    public String totalData;
    /** extra_data */
    public String extraData;
    public String extra;

    @Override
    public String toString() {
        return "AutoFillEntry{recordId=" + recordId + ", rawUrl=" + rawUrl + ", host=" + host
                + ", title=" + title + ", username=" + username + "}";
    }
}
