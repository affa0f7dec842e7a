package com.mx.garralia.plugin.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.PreferenceUtils;
import com.mx.garralia.R;
import com.mx.garralia.plugin.PluginConstants;
import com.mx.garralia.plugin.PluginInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The plug-ins of the browser: the disposable-mail plug-in (account centre) and the ad-block
 * plug-in (settings). Each status is kept in the app's preferences under
 * "plugin_status_" + id; until the user sets it, the mail plug-in is installed and the ad-block
 * plug-in follows the ad-block switch. The list is read once and kept until release.
 * A null context means the application's.
 */
public class PluginManager {

    private static final String PREF_STATUS_PREFIX = "plugin_status_";

    private static List<PluginInfo> plugins;

    public static synchronized List<PluginInfo> getInstalledPlugins(Context context) {
        return getPlugins(context, PluginConstants.STATUS_INSTALLED);
    }

    public static synchronized List<PluginInfo> getUninstalledPlugins(Context context) {
        return getPlugins(context, PluginConstants.STATUS_UNINSTALLED);
    }

    /**
     * Stores the status and puts a fresh entry for the plug-in into the list; the given object
     * keeps the status it had.
     */
    public static synchronized void setPluginStatus(Context context, PluginInfo plugin, int status) {
        PreferenceUtils.putInt(context(context), PREF_STATUS_PREFIX + plugin.id, status);
        List<PluginInfo> all = load(context);
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).id.equals(plugin.id)) {
                all.set(i, new PluginInfo(plugin.id, plugin.location, status, true));
            }
        }
    }

    /** Drops the kept list; the next call reads the store again. */
    public static synchronized void release(Context context) {
        plugins = null;
    }

    private static List<PluginInfo> getPlugins(Context context, int status) {
        List<PluginInfo> result = new ArrayList<>();
        for (PluginInfo plugin : load(context)) {
            if (plugin.status == status) {
                result.add(plugin);
            }
        }
        return result;
    }

    private static List<PluginInfo> load(Context context) {
        if (plugins == null) {
            Context appContext = context(context);
            SharedPreferences prefs = PreferenceUtils.getPreferences(appContext);
            boolean adBlockOn = prefs.getBoolean(appContext.getString(R.string.pref_key_ad_block_switch), false);
            plugins = new ArrayList<>();
            plugins.add(read(prefs, PluginConstants.MAIL_PLUGIN_ID, PluginConstants.LOCATION_ACCOUNT_CENTER,
                    PluginConstants.STATUS_INSTALLED));
            plugins.add(read(prefs, PluginConstants.ADBLOCK_PLUGIN_ID, PluginConstants.LOCATION_SETTING,
                    adBlockOn ? PluginConstants.STATUS_INSTALLED : PluginConstants.STATUS_UNINSTALLED));
        }
        return plugins;
    }

    private static PluginInfo read(SharedPreferences prefs, String id, int location, int defaultStatus) {
        String key = PREF_STATUS_PREFIX + id;
        return new PluginInfo(id, location, prefs.getInt(key, defaultStatus), prefs.contains(key));
    }

    private static Context context(Context context) {
        return context != null ? context : AppContext.getAppContext();
    }
}
