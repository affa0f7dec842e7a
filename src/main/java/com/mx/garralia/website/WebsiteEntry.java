package com.mx.garralia.website;

/**
 * One open page to reopen at the next start: its url and the group id of its tab.
 */
public class WebsiteEntry {
    public String url;
    public String groupId;
    public boolean active;

    public WebsiteEntry(String url, String groupId, boolean active) {
        this.url = url;
        this.groupId = groupId;
        this.active = active;
    }

    @Override
    public String toString() {
        return "WebsiteEntry{url=" + url + ", groupId=" + groupId + ", active=" + active + "}";
    }
}
