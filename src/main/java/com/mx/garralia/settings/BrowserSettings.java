/*
 * Holds the browser's settings as public fields on one lazily created shared object and fills them
 * from the default SharedPreferences. loadFromContext stores the application context on first use
 * and passes the preferences to syncPreferences. syncPreferences runs readPreferences, reads the
 * remaining keys, and then notifies Observable observers once. readPreferences resolves keys
 * through appContext, so a context must be set before syncPreferences is called directly. Until
 * the first sync, the fields keep their initializer values.
 */
package com.mx.garralia.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mx.garralia.R;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.Logger;

import java.util.Observable;

public class BrowserSettings extends Observable {

    public static final String PREF_DIRTY_RUL_NEW = "dirty_url_new";

    public static final String PREF_QUICK_DIAL_NEW = "quick_dial_new";

    public static final String PREF_AUTO_FILL_SIGNATURE_VERSION = "auto_fill_signature_local_version";

    private static final String LOG_TAG = "BrowserSettings";

    public static final String PREF_HOMEPAGE_RECOMMEND_WEBSITE = "pref_key_homepage_recommend_websites";
    public static final String PREF_HOMEPAGE_TEMPERATURE_UNIT = "pref_key_temperature_unit";
    public static final String PREF_HOMEPAGE_NEWS_UPDATE_POLICY = "pref_key_news_update_policy";
    public static final String PREF_HOMEPAGE_NEWS_SHOW_POLICY = "pref_key_news_show_policy";
    public static final String PREF_KEY_AUTOFILL_TYPE = "key_autofill_type_id";
    public static final String PREF_BROWSER_NIGHT_DIALOG = "night_mode_dialog_not_prompt";
    public static final String PREF_BROWSER_BRIGHTNESS = "browser_brightness";

    public static final String PREF_DEFAULT_BROWSER_WAKELOCK = "browser_default_wakelock";

    public static final String PREF_SUPPORT_MARKET_DOWNLOAD = "support_market_download";
    public static final String PREF_HOME_SLIDE_TO_RIGHT = "pref_key_home_slide_to_right";

    /**
     * Created on the first getInstance call; every later call returns the same object.
     */
    private static BrowserSettings instance;

    private Context appContext;

    /**
     * Keeps the application context rather than the given one, so this long-lived object does not
     * hold on to an Activity.
     */
    public void setAppContext(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public Context getAppContext() {
        return appContext;
    }

    public String homepage = "mx://home";//启动首页

    public boolean notifyPush = true;//消息推送
    public boolean improveExperience = false;//帮助我们提升用户体验

    public boolean checkUpdate = true;//检查更新
    public boolean clearHistoryOnExit = false;//退出清除浏览器历史记录
    public boolean exitNotTips = false;//设置退出不提示
    public int temperatureUnit = 0;//温度单位
    public boolean recommendWebsites = true;//猜你喜欢
    public boolean newsUpdatePolicy = false;
    public boolean hideNews = false;//隐藏新闻
    /**
     * Stays 0 until the first sync, which falls back to the current screen brightness percent when
     * no value is stored.
     */
    public int brightness;
    /**
     * False until the first sync; the sync uses the current value as its default, so a missing key
     * leaves it unchanged.
     */
    public boolean defaultWakelock;
    public boolean marketDownload = true;
    public boolean quickScrollByVolume = false;
    public boolean homeSlideToRight = false;//home page slides in from the right
    public boolean autoFullscreen = true;
    public boolean backClose = false;
    public boolean startRedoPage = true;
    public boolean nightModeDialog = false;//设置不再提示夜间模式

    public static BrowserSettings getInstance() {
        if (instance == null) {
            instance = new BrowserSettings();
        }

        return instance;
    }

    private BrowserSettings() {
    }

    /**
     * The context is stored only when none is held yet, so later calls with another context still
     * use the first one.
     */
    public void loadFromContext(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        if (appContext == null) {
            setAppContext(context);
        }
        syncPreferences(p);
    }

    private void readPreferences(SharedPreferences p) {
        homepage = p.getString(getAppContext().getString(R.string.pref_key_set_homepage), null);
        if (TextUtils.isEmpty(homepage)) {
            homepage = "mx://home";
        }

        notifyPush = p.getBoolean(appContext.getString(R.string.pref_key_notify_push), true);
        checkUpdate = p.getBoolean(appContext.getString(R.string.pref_key_auto_update), true);
        improveExperience = p.getBoolean(appContext.getString(R.string.pref_key_improve_experience), false);
        clearHistoryOnExit = p.getBoolean(appContext.getString(R.string.pref_key_clear_history_exit), false);
        exitNotTips = p.getBoolean(appContext.getString(R.string.pref_key_exit_not_tips), false);
        // The unit is stored as a string and parsed here, with "0" when missing; stored text that
        // is not numeric makes Integer.valueOf throw NumberFormatException.
        temperatureUnit = Integer.valueOf(p.getString(PREF_HOMEPAGE_TEMPERATURE_UNIT, "0"));

        boolean bChina = com.mx.brisarex.base.RegionHelper.isInland();
        boolean isWebsiteChosen = com.mx.garralia.analytics.AppConfig.isChineseLocale();
        // True only when the locale check passes and the stored flag (default true) is true, so
        // with a non-Chinese locale it is false whatever is stored.
        recommendWebsites = isWebsiteChosen && p.getBoolean(PREF_HOMEPAGE_RECOMMEND_WEBSITE, true);

        // False only when the region is not inland and the show-policy flag is false; an inland
        // region gives true regardless of the flag, and a non-inland region with the flag set also
        // gives true.
        hideNews = !bChina && !p.getBoolean(PREF_HOMEPAGE_NEWS_SHOW_POLICY, false) ? false : true;
        Logger.logInfo(LOG_TAG, "isCnDomain: " + isWebsiteChosen);
        Logger.logInfo(LOG_TAG, "mShouldHideNews: " + hideNews);

        newsUpdatePolicy = p.getBoolean(PREF_HOMEPAGE_NEWS_UPDATE_POLICY, false);
    }

    /**
     * notifyChanged runs last, so observers see every field already updated.
     */
    public void syncPreferences(SharedPreferences p) {
        Logger.logInfo(LOG_TAG, "syncSharedPreferences");
        readPreferences(p);
        nightModeDialog = p.getBoolean(PREF_BROWSER_NIGHT_DIALOG, false);
        // The default is computed on each sync from the current screen brightness and is used only
        // when no brightness has been saved.
        brightness = p.getInt(PREF_BROWSER_BRIGHTNESS, SettingsHelper.getInstance().getScreenBrightnessPercent(appContext));
        // Stored as a string, trimmed and compared with "true": a missing key gives true, while
        // "false" or any other text such as "yes" gives false.
        marketDownload = p.getString(PREF_SUPPORT_MARKET_DOWNLOAD, "true").trim().equals("true") ? true : false;
        defaultWakelock = p.getBoolean(PREF_DEFAULT_BROWSER_WAKELOCK, defaultWakelock);
        autoFullscreen = p.getBoolean(AppContext.getString(R.string.pref_key_auto_fullscreen), true);
        backClose = p.getBoolean(AppContext.getString(R.string.pref_key_back_close), false);
        startRedoPage = p.getBoolean(AppContext.getString(R.string.pref_key_start_redo_Page), true);
        quickScrollByVolume = p.getBoolean(AppContext.getString(R.string.pref_key_quick_scroll_by_volume), false);
        homeSlideToRight = p.getBoolean(PREF_HOME_SLIDE_TO_RIGHT, homeSlideToRight);
        notifyChanged();
    }

    /**
     * java.util.Observable delivers notifications only after setChanged marks the object as
     * changed, and it clears that mark once observers have been notified.
     */
    void notifyChanged() {
        setChanged();
        notifyObservers();
    }

    /**
     * Comparing from the literal gives false when the current skin name is null.
     */
    public boolean isNightSkin() {
        return "nightskin.skin".equals(SkinLoader.getInstance().getCurrentSkinName());
    }
}
