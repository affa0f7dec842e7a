/*
 * Application subclass that sets up process-wide singletons. attachBaseContext installs MultiDex
 * and MgeApp before onCreate. onCreate initializes AppContext and SkinLoader in every process, but
 * runs the long initModules chain only in the process whose name equals the package name. A locale
 * change re-runs a subset of that setup in refreshLocaleModules, and ForegroundTracker counts
 * activity resumes against pauses to report whether the app is in the foreground.
 */
package com.mx.garralia;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.multidex.MultiDex;

import com.calsano.mge.MgeApp;
import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.analytics.AppsFlyerManager;
import com.mx.garralia.analytics.ModuleRegistry;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.space.CacheManager;
import com.mx.garralia.core.ForegroundActivityTracker;
import com.mx.garralia.crash.CrashReporter;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.downloads.DownloadManager;
import com.mx.garralia.fakemail.FakeMailManager;
import com.mx.garralia.homepage.newsinfo.bean.NewsDataHelper;
import com.mx.garralia.intent.LeakWatcher;
import com.mx.garralia.intent.StatisticsInitializer;
import com.mx.garralia.pwdmaster.autofill.AutoFillManager;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.statistics.StatisticsManager;
import com.mx.garralia.syncutils.ImportAlertController;
import com.mx.garralia.syncutils.SyncManager;
import com.mx.garralia.update.MxVersionHandler;
import com.mx.garralia.update.UpdateManager;
import com.mx.garralia.web.state.GhostModeState;
import com.mx.garralia.web.js.JsFactory;
import com.mx.garralia.widget.ToastManager;
import com.mx.brisarex.MxCore;
import com.mx.brisarex.dataurl.NetworkUtils;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.Logger;
import com.mx.melvirex.PushManager;

import java.util.Locale;

public class MxBrowser extends Application {
    /**
     * Last locale seen by onConfigurationChanged. It starts null, so the first configuration
     * change in the main process always runs refreshLocaleModules.
     */
    private Locale locale;
    private static final String TAG =  "MxBrowser";
    /**
     * Set to true once by markInitialized and not read anywhere in this class.
     */
    private boolean initialized = false;
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so that classes in secondary dex files can be loaded
        // before onCreate and everything it starts.
        MultiDex.install(this);
        MgeApp.init(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppContext.init(this);
        Logger.logInfo(TAG, "MxBrowser OnCreate! ： " + getProcessName(this));
        Logger.logInfo(TAG, "TIMESTAMP: " + "APPLICATION - " + System.currentTimeMillis());
        SkinLoader.getInstance().init(this);
        // Android calls onCreate in every process of the app. Only the main process gets the full
        // module setup; other processes get only AppContext and SkinLoader.
        if (isMainProcess()) {
            initModules();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // The platform does not call onTerminate on production devices, so this release path runs
        // only in emulated process environments.
        if (isMainProcess()) {
            // 资源释放
            MxCore.release();
            SyncManager.getInstance().stop();
            CacheManager.getInstance().release();
        }
    }

    /**
     * Order matters between these calls: NetworkUtils.init precedes isNetworkAvailable,
     * AppConfig.init precedes reads of its URLs and channel id, and AccountManager.init precedes
     * reading the user uid for push registration.
     */
    private void initModules() {
        StatisticsInitializer.init();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The connectivity receiver is registered on the application and is not unregistered in
        // this class, so it stays active for the life of the process.
        registerReceiver(new MxReceiver(), filter);
        
        NetworkUtils.init(this);

        MxCore.init(this);
        AppConfig.getInstance().init(this);
        UpdateManager.getInstance().init(this);

        ToastManager.init(getApplicationContext());

        MxVersionHandler.getInstance().attachContext(this);

        BrowserSettings.getInstance().setAppContext(this);
        // setAppContext is called before loadFromContext, and refreshLocaleModules keeps the same
        // order.
        BrowserSettings.getInstance().loadFromContext(this);
        GhostModeState.getInstance().attachContext(this);
        GhostModeState.getInstance().loadFromContext(this);
        StatisticsManager.getInstance().setContext(this);

        // Reads AppConfig.traceUrl after AppConfig has been initialized above.
        CrashReporter.init(getBaseContext(), AppConfig.traceUrl);
        ImportAlertController.getInstance();
        DownloadManager.getInstance().init(this);

        AppsFlyerManager.getInstance().init(this);
        ModuleRegistry.getInstance().init(this);

        // 尝试服务器配置
        if (NetworkUtils.isNetworkAvailable()) {
            // check for server config
            UpdateManager.getInstance().checkServerConfig(
                    AppConfig.configUrl, true, AppConfig.getSystemLanguage(), false);
            new FakeMailManager().start();
        }

        StatsReporter.init(this);
        // Must run before BrowserDatabase opens and before the online or guest user is read below.
        AccountManager.getInstance().init(this, "mxbrowser_default.db",
                "mxbrowser_", "mxa");
        BrowserDatabase.getInstance().open(this);

        JsFactory.getInstance().initAllJs(this);
        AutoFillManager.getInstance().initialize();
        LeakWatcher.getInstance().install(this);
        SyncManager.getInstance().start();

        ForegroundActivityTracker.getInstance();
        String username;

        //PushManager
        if (!AccountManager.getInstance().isOnlineAnonymous()) {
            username = AccountManager.getInstance().getOnlineUser().uid;
        } else {
            username = AccountManager.getInstance().getGuestUser().uid;
        }
        PushManager.getInstance().register(this, AppConfig.getInstance().getChannelId(), username);

        // Registered only in the main process. In other processes both counters stay at zero and
        // isInForeground returns false.
        registerActivityLifecycleCallbacks(new ForegroundTracker());

    }


    public void markInitialized() {
        if (!initialized) {
            initialized = true;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs only in the main process and only when the locale differs from the stored one,
        // which is then updated.
        if (isMainProcess() && !newConfig.locale.equals(locale)) {
            refreshLocaleModules();
            locale = newConfig.locale;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public void registerComponentCallbacks(ComponentCallbacks callback) {
        super.registerComponentCallbacks(callback);
    }

    @Override
    public void unregisterComponentCallbacks(ComponentCallbacks callback) {
        super.unregisterComponentCallbacks(callback);
    }

    @Override
    public void registerActivityLifecycleCallbacks(
            ActivityLifecycleCallbacks callback) {
        super.registerActivityLifecycleCallbacks(callback);
    }

    @Override
    public void unregisterActivityLifecycleCallbacks(
            ActivityLifecycleCallbacks callback) {
        super.unregisterActivityLifecycleCallbacks(callback);
    }

    @Override
    public void registerOnProvideAssistDataListener(
            OnProvideAssistDataListener callback) {
        super.registerOnProvideAssistDataListener(callback);
    }

    @Override
    public void unregisterOnProvideAssistDataListener(
            OnProvideAssistDataListener callback) {
        super.unregisterOnProvideAssistDataListener(callback);
    }

    /**
     * Compares the package name with the current process name. A null process name counts as not
     * main. Each call queries ActivityManager again and writes several log lines.
     */
    public boolean isMainProcess() {
        String packageName = getPackageName();
        Logger.logInfo(TAG, "isMainProcess: package" + packageName);
        Logger.logInfo(TAG, "isMainProcess: cur" + getProcessName(this));
        Logger.logInfo(TAG, Looper.getMainLooper().getThread().getName());
        boolean isMainProcess = false;
        if (packageName.equals(getProcessName(this))) {
            isMainProcess = true;
        } else {
            Logger.logInfo(TAG,"cur start process not a main process: " + isMainProcess);
        }
        return isMainProcess;
    }

    String getProcessName(Context context) {
        int pid = android.os.Process.myPid();
        String mProcessName = null;
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Scans the running app processes for this process's pid and returns null when none
        // matches.
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (info.pid == pid) {
                mProcessName = info.processName;
                return mProcessName;
            }
        }
        return mProcessName;
    }

    /**
     * Re-runs the locale-dependent part of initModules in the same order, then fetches the news
     * channels again for the new locale.
     */
    private void refreshLocaleModules() {
        BrowserSettings.getInstance().setAppContext(this);
        AppConfig.getInstance().init(this);
        BrowserSettings.getInstance().loadFromContext(this);
        GhostModeState.getInstance().attachContext(this);
        GhostModeState.getInstance().loadFromContext(this);
        NewsDataHelper.getInstance().getNewsChannelFromRemote();
    }

    /**
     * The counters are static, so every instance shares them. Only resume and pause events are
     * counted; the other callbacks do nothing.
     */
    public static class ForegroundTracker implements ActivityLifecycleCallbacks {
        private static int resumedCount = 0;
        private static int pausedCount = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            resumedCount++;
            Logger.logInfo(TAG, "onActivityResumed;");
        }

        @Override
        public void onActivityPaused(Activity activity) {
            pausedCount++;
            Logger.logInfo(TAG, "onActivityPaused;");
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }

        public static boolean isInForeground() {
            Logger.logInfo(TAG, "isApplicationInForeground:" + (resumedCount > pausedCount));
            // Example: resuming A gives 1 resume and 0 pauses, so true. Pausing A gives 1 and 1,
            // so false. Resuming B gives 2 and 1, so true again; between A's pause and B's resume
            // the result is briefly false.
            return resumedCount > pausedCount;
        }
    }
}
