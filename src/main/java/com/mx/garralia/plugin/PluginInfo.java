package com.mx.garralia.plugin;

/**
 * One plug-in as read from the plug-in manager's store. A plug-in whose status the user has not
 * set yet is new.
 */
public class PluginInfo {

    public String id;
    /** One of the PluginConstants.LOCATION_ values. */
    public int location;
    /** One of the PluginConstants.STATUS_ values. */
    public int status;
    boolean statusSet;

    public PluginInfo(String id, int location, int status, boolean statusSet) {
        this.id = id;
        this.location = location;
        this.status = status;
        this.statusSet = statusSet;
    }

    public boolean isNew() {
        return !statusSet;
    }
}
