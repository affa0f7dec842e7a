package com.mx.garralia.syncutils;

/**
 * Outcome of one request to a sync server: the server's return code (0 ok, 4 conflict: the server
 * version moved on, negative codes are client-side failures such as -1000 no answer), the data
 * version the server reported, and the server's message or error text.
 */
public class SyncResult {
    /** No request made or no usable answer. */
    public static final int CODE_NO_RESPONSE = -1000;
    /** The server holds a newer version than the one the client based its upload on. */
    public static final int CODE_CONFLICT = 4;

    private int retCode = CODE_NO_RESPONSE;
    private int version = -1;
    private String result;
    private String error;

    public int getRetCode() {
        return retCode;
    }

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /** The server's message for the request ("ok", or what it did). */
    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    /** Why the request failed, or null. */
    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public boolean isSuccess() {
        return retCode == 0;
    }

    public boolean isFailure() {
        return retCode != 0;
    }

    /** A conflict: the upload was refused because the server moved on; the sync runs again. */
    public boolean isCancelled() {
        return retCode == CODE_CONFLICT;
    }

    @Override
    public String toString() {
        return "SyncResult{code=" + retCode + ", version=" + version + ", result=" + result
                + ", error=" + error + "}";
    }
}
