package com.mx.garralia.event;

/**
 * Result of importing guest data into an account: the user id, the module flag ("pwd_master",
 * "infobox", "quickdial") and 1 for success or 0 for failure.
 */
public class ImportEvent {
    public String mUid;
    public String mFlag;
    public int mResult;

    public ImportEvent(String uid, String flag, int result) {
        mUid = uid;
        mFlag = flag;
        mResult = result;
    }

    @Override
    public String toString() {
        return "ImportEvent{uid=" + mUid + ", flag=" + mFlag + ", result=" + mResult + "}";
    }
}
