package com.mx.garralia.event;

/**
 * Asks the active page to fill in the stored user name and password for url.
 */
public class AutoFillGetUserPassword {
    public String url;

    public AutoFillGetUserPassword(String url) {
        this.url = url;
    }
}
