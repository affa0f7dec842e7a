package com.mx.garralia.web.state;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebStorage;

import com.mx.garralia.R;
import com.mx.garralia.settings.NoPicManager;
import com.mx.garralia.web.config.WebViewSettings;
import com.mx.brisarex.utils.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Browsing state shared by every web view: ghost (traceless) mode, the user agent (phone, iPhone or
 * PC), image loading and security warnings. Web views register through the settings handler and
 * are updated whenever the state is refreshed.
 */
public class GhostModeState extends Observable {
    private static final String LOGTAG = "GhostModeState";

    public static final String PREF_TRACELESS = "traceless";
    public static final String PREF_UA_TYPE = "ua_type";

    private static final String UA_IPHONE = "Mozilla/5.0 (iPhone; CPU iPhone OS 12_0 like Mac OS X) "
            + "AppleWebKit/605.1.15 (KHTML, like Gecko) Version/12.0 Mobile/15E148 Safari/604.1";
    private static final String UA_DESKTOP = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) "
            + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3538.77 Safari/537.36";

    /** Ghost mode: pages are not recorded in history and leave no cache behind. */
    public boolean traceless = false;

    /** PC mode: pages get the desktop user agent. */
    public boolean pcMode = false;

    /** Ask before continuing on a page with a certificate error. */
    public boolean showSecurityWarnings = true;

    /** User agent for new pages; null keeps the web view's own. */
    private String mUserAgent;

    private Context mContext;
    private final SettingsHandler mSettingsHandler = new SettingsHandler();
    private final QuotaHandler mQuotaHandler = new QuotaHandler();

    private static GhostModeState sInstance;

    public static synchronized GhostModeState getInstance() {
        if (sInstance == null) {
            sInstance = new GhostModeState();
        }
        return sInstance;
    }

    private GhostModeState() {
    }

    public void attachContext(Context context) {
        mContext = context.getApplicationContext();
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Reads ghost mode and the user agent from the default preferences.
     */
    public void loadFromContext(Context context) {
        attachContext(context);
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(mContext);
        traceless = p.getBoolean(PREF_TRACELESS, false);
        WebViewSettings.getInstance().syncPreferences(p);
    }

    /**
     * The menu's PC mode (pref "ua_type") wins over the user agent chosen in the settings.
     */
    public void loadUserAgent(SharedPreferences p) {
        String menuType = p.getString(PREF_UA_TYPE, null);
        String type = menuType;
        if (TextUtils.isEmpty(type) && mContext != null) {
            type = p.getString(mContext.getString(R.string.pref_key_ua_type), null);
        }
        pcMode = "desktop".equals(type);
        if (pcMode) {
            mUserAgent = UA_DESKTOP;
        } else if ("iphone".equals(type)) {
            mUserAgent = UA_IPHONE;
        } else {
            mUserAgent = null;
        }
        Logger.logInfo(LOGTAG, "user agent type=" + type);
        refreshSettings();
    }

    public String getUserAgent() {
        return mUserAgent;
    }

    public boolean isGestureEnabled() {
        return WebViewSettings.getInstance().gestureEnabled;
    }

    /**
     * Pushes the current state to every registered web view.
     */
    public void refreshSettings() {
        setChanged();
        notifyObservers();
    }

    public SettingsHandler getSettingsHandler() {
        return mSettingsHandler;
    }

    public WebStorageQuotaHandler getQuotaHandler() {
        return mQuotaHandler;
    }

    /**
     * The label in choicesRes at the index of value in valuesRes; the value itself when absent.
     */
    public CharSequence getChoiceLabel(int choicesRes, int valuesRes, String value) {
        if (mContext == null) {
            return value == null ? "" : value;
        }
        String[] choices = mContext.getResources().getStringArray(choicesRes);
        String[] values = mContext.getResources().getStringArray(valuesRes);
        for (int i = 0; i < values.length && i < choices.length; i++) {
            if (values[i].equals(value)) {
                return choices[i];
            }
        }
        return value == null ? "" : value;
    }

    /**
     * Database and app cache quotas of pages.
     */
    public interface WebStorageQuotaHandler {
        void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater);

        void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater updater);
    }

    /**
     * Grants a page what it asks for within a fixed total; in ghost mode nothing is granted.
     */
    private class QuotaHandler implements WebStorageQuotaHandler {
        private static final long MAX_TOTAL_QUOTA = 20L * 1024 * 1024;

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            long newQuota = currentQuota;
            if (!traceless && totalUsedQuota + estimatedSize <= MAX_TOTAL_QUOTA) {
                newQuota = currentQuota + estimatedSize;
            }
            quotaUpdater.updateQuota(newQuota);
        }

        @Override
        public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater updater) {
            long newQuota = quota;
            if (!traceless && quota + requiredStorage <= MAX_TOTAL_QUOTA) {
                newQuota = quota + requiredStorage;
            }
            updater.updateQuota(newQuota);
        }
    }

    /**
     * Applies the state to the WebSettings of a web view and keeps it applied until restore.
     */
    public static class SettingsHandler {
        private final Map<WebSettings, SettingsObserver> mObservers = new HashMap<>();

        /**
         * Registers the settings; call update on the result to apply the state at once.
         */
        public SettingsObserver apply(WebSettings settings, GhostModeState state) {
            SettingsObserver observer = mObservers.get(settings);
            if (observer == null) {
                observer = new SettingsObserver(settings);
                mObservers.put(settings, observer);
                state.addObserver(observer);
            }
            return observer;
        }

        /**
         * Stops following the state and puts the settings back to the web view's defaults.
         */
        public void restore(WebSettings settings, GhostModeState state) {
            SettingsObserver observer = mObservers.remove(settings);
            if (observer != null) {
                state.deleteObserver(observer);
            }
            settings.setUserAgentString(null);
            settings.setBlockNetworkImage(false);
            settings.setLoadsImagesAutomatically(true);
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
            settings.setTextZoom(100);
        }
    }

    /**
     * Follows the state for one WebSettings.
     */
    public static class SettingsObserver implements Observer {
        private final WebSettings mSettings;

        SettingsObserver(WebSettings settings) {
            mSettings = settings;
        }

        @Override
        public void update(Observable observable, Object data) {
            GhostModeState state = (GhostModeState) observable;
            WebViewSettings webSettings = WebViewSettings.getInstance();
            mSettings.setJavaScriptEnabled(true);
            mSettings.setDomStorageEnabled(!state.traceless);
            mSettings.setDatabaseEnabled(!state.traceless);
            mSettings.setCacheMode(state.traceless ? WebSettings.LOAD_NO_CACHE : WebSettings.LOAD_DEFAULT);
            mSettings.setSaveFormData(!state.traceless);
            mSettings.setUserAgentString(state.getUserAgent());
            mSettings.setUseWideViewPort(true);
            mSettings.setLoadWithOverviewMode(state.pcMode);
            mSettings.setSupportZoom(true);
            mSettings.setBuiltInZoomControls(true);
            mSettings.setDisplayZoomControls(false);
            mSettings.setTextZoom(webSettings.textZoom);
            boolean noPic = NoPicManager.getInstance().isEnabled();
            mSettings.setLoadsImagesAutomatically(!noPic);
            mSettings.setBlockNetworkImage(noPic);
        }
    }
}
