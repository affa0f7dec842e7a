package com.mx.garralia.quickdial.applications.repository;

import com.mx.garralia.quickdial.applications.AppInfo;

import java.util.List;
import java.util.Map;

/**
 * The App Plus catalogue: apps by category, read from the local table (quick_dial_apps) or the
 * cloud list, and the quick-dial state of each app.
 */
public interface AppRepository {

    boolean hasApps();

    /** Every app of every category, or null when the catalogue is not loaded. */
    List<AppInfo> getAllApps();

    List<String> getCategoryNames();

    /** Each category with the apps previewed for it (the first category shows more). */
    Map<String, List<AppInfo>> getAppsByCategory();

    /** The apps of one category, highest id first. */
    List<AppInfo> getSortedApps(String categoryName);

    /** The apps of one category in catalogue order. */
    List<AppInfo> getApps(String categoryName);

    /** Tells the server which apps were added or removed (selected apps). */
    void sendSubscribes();

    /** Stores the catalogue with its current states in the local table. */
    void clearApps();

    /** Adds the selected apps that were subscribed to quick dial, removes the others. */
    void persistApps();

    /**
     * Asks the server for a newer catalogue in the background.
     *
     * @return whether the last request brought a new catalogue
     */
    boolean checkAppsUpdate();

    /** Marks the apps that are in quick dial as subscribed. */
    void syncApps();
}
