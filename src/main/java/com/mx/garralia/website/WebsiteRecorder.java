/*
 * Keeps, for each account, an ordered record of open pages keyed by group id plus an active index,
 * persisted as JSON in preferences under a prefix followed by the user id. Callers report added,
 * refreshed and removed pages; each change serializes the map on the calling thread and writes it
 * on a background executor. restoreWebsites reads the current user's saved JSON, reopens every
 * entry that is not the home URL by posting open events, and then posts an activation event. An
 * account change clears the old user's record before switching ids. The singleton registers itself
 * on the event bus in its constructor, so it must be obtained before account events can reach it.
 */
package com.mx.garralia.website;

import android.text.TextUtils;

import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.event.AccountChangeEvent;
import com.mx.garralia.event.ClientViewActiveEvent;
import com.mx.garralia.event.OpenUrlEvent;
import com.mx.garralia.intent.BrowserNavigator;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.PreferenceUtils;
import com.mx.brisarex.worker.BackgroundExecutor;
import com.squareup.otto.Subscribe;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebsiteRecorder {
    private static final String LOG_CAT = "WebsiteRecorder";

    /**
     * User id whose preference key is read and written; replaced on each account change.
     */
    private String uid;

    private static final String KEY_DATA = "key_data";
    private static final String KEY_ACTIVE_INDEX = "key_active_index";
    private static final String KEY_URL = "key_url";
    private static final String KEY_GROUP_ID = "key_group_id";

    private static final String PREF_LAST_OPEN_WEBSITES = "pref_last_open_websites_";

    /**
     * LinkedHashMap keeps insertion order, so the saved array and the restore order follow the
     * order the group ids first appeared; putting an existing key keeps its place.
     */
    private Map<String, WebsiteEntry> websites;

    private static WebsiteRecorder instance;

    /**
     * Stays -1 until a page is added, refreshed or parsed from saved data.
     */
    private int activeIndex;
    /**
     * Set once a page is reopened; it decides whether an activation event is posted and whether a
     * tablet falls back to opening the home page.
     */
    private boolean restoreSent;

    private WebsiteRecorder() {
        uid = AccountManager.getInstance().getUserId();
        websites = new LinkedHashMap<>();
        activeIndex = -1;
        restoreSent = false;
        MxBusProvider.getInstance().register(this);
    }

    public static WebsiteRecorder getInstance() {
        if (instance == null) {
            instance = new WebsiteRecorder();
        }

        return instance;
    }

    public void restoreWebsites() {
        // Restoring only happens when the reopen-on-start setting is enabled.
        if (BrowserSettings.getInstance().startRedoPage && websites != null) {
            parseWebsites(loadSavedData(uid));
            // Captured after parsing, so it holds the saved active index; phones activate that
            // index, while tablets use the count of entries that remain.
            int currentIndex = activeIndex;
            if (websites.size() > 0) {
                Iterator<WebsiteEntry> iterator = websites.values().iterator();
                while (iterator.hasNext()) {
                    WebsiteEntry entry = iterator.next();
                    // Home-page entries are dropped from the map instead of reopened; removing
                    // through the iterator keeps the loop valid while it changes the map.
                    if (!"mx://home".equals(entry.url)) {
                        openUrl(entry);
                        restoreSent = true;
                    } else {
                        iterator.remove();
                    }
                }

                Logger.logInfo(LOG_CAT, "restore send Event, active index = " + activeIndex + " websites size = " + websites.size());
                if (restoreSent) {
                    if(AppConfig.getInstance().isTablet()) {
                        BrowserNavigator.postEventDelayed(100L, new ClientViewActiveEvent(websites.size()));
                    } else {
                        BrowserNavigator.postEventDelayed(100L, new ClientViewActiveEvent(currentIndex));
                    }
                }
            }
        }

        // 平板上没有恢复任何页面时打开首页
        if (AppConfig.getInstance().isTablet() && !restoreSent) {
            MxBusProvider.getInstance().post(new OpenUrlEvent("mx://home", true));
        }
    }

    @Subscribe
    public void onAccountChangeEvent(AccountChangeEvent accountChangeEvent) {
        // Clears with the old id before switching, so the old user's stored record is overwritten
        // with an empty list.
        clearWebsites(uid);
        uid = accountChangeEvent.mUid;
        restoreSent = false;
    }

    private void saveWebsitesAsync(final String saveUid) {
        // Serialized now on the caller's thread, so later map edits cannot change this write; the
        // result is null only when the map is null.
        final String data = serializeWebsites();
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The map is serialized when the task is queued; the setting is read when it runs.
                // With the setting off, nothing is written.
                if (BrowserSettings.getInstance().startRedoPage && data != null) {
                    saveData(saveUid, data);
                }
            }
        });
    }

    /**
     * Entries are keyed by group id, so adding an existing group replaces its URL in place; the
     * given index becomes the active index even when active is false.
     */
    public void addWebsite(String url, String groupId, boolean active, int index) {
        if (websites != null) {
            WebsiteEntry entry = new WebsiteEntry(url, groupId, active);
            websites.put(groupId, entry);
            activeIndex = index;

            if (active) {
                Logger.logDebug(LOG_CAT, "add website send event, active index = " + activeIndex);
                BrowserNavigator.postEventDelayed(100L, new ClientViewActiveEvent(activeIndex));
            }

            saveWebsitesAsync(uid);

            Logger.logInfo(LOG_CAT, "add website : " + entry.toString());
        }
    }

    public void removeWebsite(String url) {
        if (websites != null) {
            if (!TextUtils.isEmpty(url)) {
                // The argument is looked up as a map key, and entries are keyed by group id, so
                // nothing is removed unless it matches one.
                if (websites.get(url) != null) {
                    Logger.logInfo(LOG_CAT, "remove website : " + websites.get(url).toString());
                    websites.remove(url);

                    saveWebsitesAsync(uid);
                }
            }
        }
    }

    public void refreshWebsite(String oldUrl, String newUrl, int index) {
        if (websites != null) {
            // oldUrl serves as the key; when absent, a new inactive entry is created with oldUrl
            // as its group id and newUrl as its URL.
            if (websites.get(oldUrl) != null) {
                activeIndex = index;
                websites.get(oldUrl).url = newUrl;
                Logger.logInfo(LOG_CAT, "refresh url = " + newUrl + " index : " + index);
                saveWebsitesAsync(uid);
            } else {
                WebsiteEntry entry = new WebsiteEntry(newUrl, oldUrl, false);
                websites.put(oldUrl, entry);
                activeIndex = index;
                Logger.logInfo(LOG_CAT, "refresh url = " + newUrl + " index : " + index);
                saveWebsitesAsync(uid);
            }
        }
    }

    public void clearWebsites(String clearUid) {
        if (websites != null) {
            Logger.logInfo(LOG_CAT, "clear website map uid = " + clearUid);
            websites.clear();

            saveWebsitesAsync(clearUid);
        }
    }

    private String loadSavedData(String uid) {
        Logger.logInfo(LOG_CAT, "get data from uid = " + uid);

        // A missing key yields an empty string, which parseWebsites ignores.
        return PreferenceUtils.getPreferences(AppContext.getAppContext()).getString(PREF_LAST_OPEN_WEBSITES + uid, "");
    }

    private void saveData(String uid, String data) {
        Logger.logInfo(LOG_CAT, "save data : uid = " + uid);

        PreferenceUtils.putString(AppContext.getAppContext(), PREF_LAST_OPEN_WEBSITES + uid, data);
    }

    private String serializeWebsites() {
        String websitesJson = null;
        if (websites != null) {
            JSONObject object = new JSONObject();
            try {
                // Stored shape: an object with the active index and a data array of objects
                // holding each entry's URL and group id.
                object.put(KEY_ACTIVE_INDEX, activeIndex);
                JSONArray array = new JSONArray();
                Iterator<WebsiteEntry> iterator = websites.values().iterator();
                int i = 0;
                while (iterator.hasNext()) {
                    WebsiteEntry entry = iterator.next();
                    JSONObject entryJsonObj = new JSONObject();
                    entryJsonObj.put(KEY_URL, entry.url);
                    entryJsonObj.put(KEY_GROUP_ID, entry.groupId);
                    array.put(i, entryJsonObj);
                    i++;
                }
                object.put(KEY_DATA, array);

            } catch (Exception e) {
                e.printStackTrace();
            }
            // After an exception, whatever was already put into the object is still returned as
            // the saved string.
            websitesJson = object.toString();
        }
        return websitesJson;
    }

    private void parseWebsites(String data) {
        if (websites != null) {
            if (!TextUtils.isEmpty(data)) {
                try {
                    JSONObject resultObj = new JSONObject(data);
                    // Parsed entries are added to the existing map, all inactive; if a later entry
                    // is malformed, those parsed before it stay in the map.
                    activeIndex = resultObj.getInt(KEY_ACTIVE_INDEX);
                    JSONArray array = resultObj.getJSONArray(KEY_DATA);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        String entryUrl = object.getString(KEY_URL);
                        String entryGroupId = object.getString(KEY_GROUP_ID);

                        websites.put(entryGroupId, new WebsiteEntry(entryUrl, entryGroupId, false));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void openUrl(WebsiteEntry entry) {
        if (entry != null) {
            final String url = entry.url;
            Logger.logInfo(LOG_CAT, "post open url = " + url);
            // Posted on the UI thread with the entry's group id, so the reopened page keeps its
            // key.
            BrowserNavigator.postEventOnUi(new OpenUrlEvent(url, entry.groupId));
        }
    }
}
