package com.mx.garralia.pwdmaster.securityinfo;

/**
 * One unlock of the password manager on a device, a row of the device_record table: when it
 * happened, on which device, and (when recording extra info is on) from which address.
 */
public class SecurityInfo {
    /** record_key: id of the record. */
    public String deviceId;
    /** updated_time, in seconds. */
    public long timestamp;
    /** local_time: timestamp formatted "yyyy-MM-dd HH:mm". */
    public String timeText;
    /** Client the unlock happened in ("mxa" for this app). */
    public String source;
    /** address: version of the client. */
    public String accountId;
    /** ip_address: the device address, "" when recording extra info is off. */
    public String extraInfo;
    /** online: whether extraInfo was recorded. */
    public boolean hasExtra;
    /** extra_data: "extra_data_for_add_flag" until the record has been uploaded. */
    public String extraData;
    /** device_name */
    public String deviceName;
    /** device_type: 1 for Android phones and tablets. */
    public int deviceType = 1;
}
