/*
 * Collects the package version, locale, screen size class, device identifiers and app directory
 * paths into static fields, so other code can read them without a Context. The singleton instance
 * holds the application Context and the app's private preferences, and most of its instance
 * methods need init to have run first. Until init runs, the static fields hold defaults taken from
 * Build and Locale.getDefault. getCloudDeviceId turns androidId into a stable id kept in those
 * preferences. getConfig, getDebugInfo and getBugReportUrlWithParams package all these values for
 * reporting.
 */
package com.mx.garralia.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.mx.garralia.R;
import com.mx.brisarex.utils.Logger;

import java.io.File;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Device, package and locale values of the running app, plus the app's directories. init reads
 * them from the real device and package; it runs at start-up and again on a locale change.
 */
public class AppConfig {
    private static final String LOG_TAG = "AppConfig";

    /**
     * Private file behind mPrefs, holding the cloud device id, the db version and the per-language
     * apps-plus version; the first-use, channel and news flags are read from the default
     * preferences instead.
     */
    private static final String PREFS_NAME = "mx_app_config";
    private static final String PREF_CLOUD_DEVICE_ID = "cloud_device_id";
    private static final String PREF_LAST_COMMON_DB_VERSION = "last_common_db_version";
    private static final String PREF_APPS_PLUS_VERSION = "apps_plus_version";
    private static final String PREF_FIRST_USE = "is_first_use";
    private static final String PREF_CHANNEL_ID = "channelId";
    private static final String PREF_NEWS_ENABLED = "news_enabled";
    /**
     * Channel reported when the default preferences hold no channelId entry.
     */
    private static final String DEFAULT_CHANNEL_ID = "0000000000";

    /** Server config (resources, configuration, version) fetched by UpdateManager. */
    public static final String configUrl = "https://config.browser.example/mxbrowser/config.xml";
    /** Where crash traces are reported. */
    public static final String traceUrl = "http://trace.browser.example/mxbrowser/trace";
    /** Bug report page opened from the settings. */
    private static final String BUG_REPORT_URL = "http://feedback.browser.example/mxbrowser/bug";

    /**
     * Fixed once when the class loads, so these are usable before init.
     */
    public static final int SDK_VER = Build.VERSION.SDK_INT;
    public static final String ANDROID_VERSION = Build.VERSION.RELEASE;
    public static final String PHONE_MODEL = Build.MODEL;

    /**
     * Before init these hold the default locale's values as Locale returns them, with the country
     * usually in upper case; init replaces both with lower-case values from the resources'
     * configuration.
     */
    public static String language = Locale.getDefault().getLanguage();
    public static String country = Locale.getDefault().getCountry();
    /**
     * Written by init; the identifier fields stay empty strings when the platform gives nothing.
     */
    public static String channelId = DEFAULT_CHANNEL_ID;
    public static int versionCode;
    public static String appVersion = "";
    public static String packageName = "";
    /** "tablet" or "phone". */
    public static String deviceType = "phone";
    public static String imei = "";
    public static String androidId = "";
    public static String macAddress = "";

    /**
     * Null until init has run; the two directories below them in the files area and the two image
     * directories in the cache area are created by init.
     */
    public static String filesPath;
    public static String tempDir;
    public static String cachePath;
    /** Ends with a separator. */
    public static String autofillDir;
    /** Ends with a separator. */
    public static String quickDialDir;
    public static String appsImageDir;
    public static String newsImageDir;

    private static AppConfig instance;

    private Context mContext;
    private SharedPreferences mPrefs;
    private boolean mTablet;
    /**
     * Boolean rather than boolean so that null can mean "not read yet in this process".
     */
    private Boolean mFirstUse;
    /**
     * Null until loadDownloadPath runs; getDownloadPath loads it lazily when it is still null.
     */
    private String mDownloadPath;

    private AppConfig() {
    }

    /**
     * Lazy creation under the class lock, so two threads cannot end up with two instances.
     */
    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    /**
     * Reads the package, locale, device and directory values. Safe to call again; the first-use
     * flag is taken only once per process.
     */
    public void init(Context context) {
        // Keeping the application context means this long-lived singleton holds no activity; the
        // given context is used only when getApplicationContext returns null.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mPrefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(mContext);

        packageName = mContext.getPackageName();
        // On NameNotFoundException, versionCode and appVersion keep their earlier values, which
        // are 0 and "" on a first run.
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(packageName, 0);
            versionCode = info.versionCode;
            appVersion = info.versionName != null ? info.versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logError(LOG_TAG, "package info not found: " + e.getMessage());
        }

        Locale locale = mContext.getResources().getConfiguration().locale;
        if (locale == null) {
            locale = Locale.getDefault();
        }
        // Lower-casing with Locale.ENGLISH keeps the codes ASCII; under a Turkish default locale,
        // for example, "I" would otherwise become a dotless i.
        language = locale.getLanguage().toLowerCase(Locale.ENGLISH);
        country = locale.getCountry().toLowerCase(Locale.ENGLISH);

        // The masked size bits are SMALL 1, NORMAL 2, LARGE 3 and XLARGE 4, so LARGE and XLARGE
        // screens count as tablets and NORMAL counts as a phone.
        int size = mContext.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        mTablet = size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        deviceType = mTablet ? "tablet" : "phone";

        channelId = defaults.getString(PREF_CHANNEL_ID, DEFAULT_CHANNEL_ID);

        // ANDROID_ID can be null; the empty string stored in that case makes getCloudDeviceId fall
        // back to a random id.
        String aid = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        androidId = aid != null ? aid : "";
        imei = readImei(mContext);
        macAddress = readMacAddress(mContext);

        filesPath = mContext.getFilesDir().getAbsolutePath();
        cachePath = mContext.getCacheDir().getAbsolutePath();
        // ensureDir returns the path even when mkdirs fails, so these fields are set regardless
        // and the failure only shows in the log.
        tempDir = ensureDir(filesPath + File.separator + "temp");
        // The separator is appended after ensureDir, so the directory is created without it while
        // callers can append file names directly.
        autofillDir = ensureDir(filesPath + File.separator + "autofill") + File.separator;
        quickDialDir = ensureDir(filesPath + File.separator + "quickdial") + File.separator;
        appsImageDir = ensureDir(cachePath + File.separator + "apps_image");
        newsImageDir = ensureDir(cachePath + File.separator + "news_image");

        // Read only when init runs for the first time in a process; a later init, such as after a
        // locale change, keeps the answer. Writing false at once makes the next process start read
        // false, while isFirstUse stays true for the rest of this process.
        if (mFirstUse == null) {
            mFirstUse = defaults.getBoolean(PREF_FIRST_USE, true);
            if (mFirstUse) {
                defaults.edit().putBoolean(PREF_FIRST_USE, false).apply();
            }
        }
        loadDownloadPath(mContext);
        Logger.logDebug(LOG_TAG, "init " + getDebugInfo());
    }

    /**
     * Creates the directory and any missing parents when nothing exists at path, and returns path
     * unchanged in every case.
     */
    private static String ensureDir(String path) {
        File dir = new File(path);
        if (!dir.exists() && !dir.mkdirs()) {
            Logger.logError(LOG_TAG, "cannot create " + path);
        }
        return path;
    }

    /**
     * A missing permission or missing telephony surfaces as a RuntimeException such as
     * SecurityException, and both that and a null id yield "".
     */
    @SuppressWarnings({"deprecation", "MissingPermission", "HardwareIds"})
    private static String readImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String id = tm != null ? tm.getDeviceId() : null;
            return id != null ? id : "";
        } catch (RuntimeException e) {
            // no READ_PHONE_STATE permission, or no telephony
            return "";
        }
    }

    @SuppressWarnings({"MissingPermission", "HardwareIds"})
    private static String readMacAddress(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm != null ? wm.getConnectionInfo() : null;
            String mac = info != null ? info.getMacAddress() : null;
            return mac != null ? mac : "";
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * Both isTablet and isPhone reflect the screen size read by the last init; before init this is
     * false, so isPhone is true.
     */
    public boolean isTablet() {
        return mTablet;
    }

    public boolean isPhone() {
        return !mTablet;
    }

    /** The device language code in lower case, e.g. "zh" or "en"; the country is in {@link #country}. */
    public static String getSystemLanguage() {
        return language;
    }

    /**
     * Only the language is compared, so zh_cn and zh_tw both count as Chinese.
     */
    public static boolean isChineseLocale() {
        return "zh".equalsIgnoreCase(language);
    }

    public String getChannelId() {
        return channelId;
    }

    /** The app's own preferences (feature flags, quick dial flags, db versions). */
    public SharedPreferences getSharedPreferences() {
        // Null until init has run.
        return mPrefs;
    }

    /** The values the app reports about itself, by name. */
    public Map<String, String> getConfig() {
        // Builds a new map on each call with eight entries, all strings, so callers may change it
        // freely.
        Map<String, String> config = new HashMap<String, String>();
        config.put("version", appVersion);
        config.put("versionCode", String.valueOf(versionCode));
        config.put("channel", channelId);
        config.put("device", deviceType);
        config.put("language", language);
        config.put("country", country);
        config.put("sdk", String.valueOf(SDK_VER));
        config.put("arch", getOsArch());
        return config;
    }

    public String getOsArch() {
        String arch = System.getProperty("os.arch");
        return arch != null ? arch : "";
    }

    /** The versionName of the installed package. */
    public String getVersionName() {
        // Asks the package manager on every call rather than trusting the cached appVersion,
        // falling back to it only on NameNotFoundException; mContext must be set by init.
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return appVersion;
        }
    }

    /** The directory for files the app keeps but may rebuild (sync snapshots). */
    public String getCachePath() {
        // Recreates the cache directory if it has been removed since init.
        return ensureDir(cachePath);
    }

    /** The download directory chosen in the settings, or the app's default download directory. */
    public String getDownloadPath() {
        if (mDownloadPath == null) {
            loadDownloadPath(mContext);
        }
        return ensureDir(mDownloadPath);
    }

    /** Re-reads the download directory from the settings (after a settings reset). */
    public void loadDownloadPath(Context context) {
        // The default is the app's external Downloads directory, or files/download when
        // getExternalFilesDir returns null, for example when external storage is unavailable.
        String defaultPath;
        File external = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (external != null) {
            defaultPath = external.getAbsolutePath();
        } else {
            defaultPath = context.getFilesDir().getAbsolutePath() + File.separator + "download";
        }
        String key = context.getString(R.string.pref_key_header_download_path);
        String path = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
        // A missing or empty setting falls back to the default, so an empty value never becomes
        // the path.
        mDownloadPath = TextUtils.isEmpty(path) ? defaultPath : path;
    }

    /** True on the first start after install (taken once per process in init). */
    public boolean isFirstUse() {
        // False before init, because mFirstUse is still null.
        return mFirstUse != null && mFirstUse;
    }

    /** News shows unless the server configuration turned it off. */
    public static boolean isNewsSupported() {
        // Before init the context is null and news counts as supported. Only the value "false", in
        // any case, turns news off; a missing key or any other value keeps it on.
        Context context = getInstance().mContext;
        return context == null || !"false".equalsIgnoreCase(
                PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_NEWS_ENABLED, "true"));
    }

    /** Fills {lang}, {country}, {channel}, {version} and {device} in a url from the config. */
    public String replaceUrlPlaceholders(String url) {
        // Null or empty input is returned as is. Every occurrence of a placeholder is replaced;
        // for example "a/{lang}/{channel}" with language "en" and the default channel becomes
        // "a/en/0000000000".
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        return url.replace("{lang}", language)
                .replace("{country}", country)
                .replace("{channel}", channelId)
                .replace("{version}", appVersion)
                .replace("{device}", deviceType);
    }

    /** Adds http:// to a url that has no scheme. */
    public String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        String trimmed = url.trim();
        if (trimmed.length() > 0 && !trimmed.contains("://") && !trimmed.startsWith("about:")
                && !trimmed.startsWith("javascript:") && !trimmed.startsWith("file:")) {
            trimmed = "http://" + trimmed;
        }
        return trimmed;
    }

    /** The App Plus list version stored for the current language. */
    public int getAppsPlusVersion() {
        // The key depends on the language, e.g. "apps_plus_version_en", so each language keeps its
        // own version; 0 when none is stored.
        return mPrefs.getInt(PREF_APPS_PLUS_VERSION + "_" + language, 0);
    }

    public void saveLastCommonDbVersion(int version) {
        // Does nothing before init, when mPrefs is still null.
        if (mPrefs != null) {
            mPrefs.edit().putInt(PREF_LAST_COMMON_DB_VERSION, version).apply();
        }
    }

    public String getDebugInfo() {
        StringBuilder sb = new StringBuilder();
        // Calling getCloudDeviceId here can create and store the id as a side effect.
        sb.append("version=").append(appVersion).append('(').append(versionCode).append(')')
                .append(";channel=").append(channelId)
                .append(";device=").append(deviceType)
                .append(";model=").append(PHONE_MODEL)
                .append(";android=").append(ANDROID_VERSION).append('/').append(SDK_VER)
                .append(";arch=").append(getOsArch())
                .append(";locale=").append(language).append('_').append(country)
                .append(";did=").append(getCloudDeviceId());
        return sb.toString();
    }

    public static String getBugReportUrlWithParams() {
        // Each value is URI-encoded, so a model name with spaces or "&" cannot break the query
        // string.
        return BUG_REPORT_URL + "?v=" + android.net.Uri.encode(appVersion)
                + "&c=" + android.net.Uri.encode(channelId)
                + "&l=" + android.net.Uri.encode(language)
                + "&m=" + android.net.Uri.encode(PHONE_MODEL)
                + "&sv=" + android.net.Uri.encode(ANDROID_VERSION)
                + "&d=" + android.net.Uri.encode(getCloudDeviceId());
    }

    /**
     * The id this device uses with the cloud services: the md5 of ANDROID_ID, or a random id when
     * there is none. It is kept in the app's preferences so that it never changes.
     */
    public static synchronized String getCloudDeviceId() {
        // The class lock keeps two threads from generating and storing two different random ids.
        AppConfig config = getInstance();
        SharedPreferences prefs = config.mPrefs;
        String id = prefs != null ? prefs.getString(PREF_CLOUD_DEVICE_ID, null) : null;
        // Both branches give 32 lowercase hex characters: the md5 of ANDROID_ID, or a random UUID
        // without its four dashes. Before init has set mPrefs, the id is neither read nor stored,
        // so each such call makes a new random id.
        if (TextUtils.isEmpty(id)) {
            id = TextUtils.isEmpty(androidId) ? UUID.randomUUID().toString().replace("-", "") : md5(androidId);
            if (prefs != null) {
                prefs.edit().putString(PREF_CLOUD_DEVICE_ID, id).apply();
            }
        }
        return id;
    }

    /**
     * Hashes the UTF-8 bytes and writes each of the 16 digest bytes as two hex digits, masking
     * with 0xff so that a byte of -1 gives "ff" rather than a sign-extended value. On any
     * exception the input text is returned unchanged.
     */
    private static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return text;
        }
    }
}
