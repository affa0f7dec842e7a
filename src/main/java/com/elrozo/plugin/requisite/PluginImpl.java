/*
 * Holds one plugin APK's state inside the host process: the APK path, its PackageInfo parsed from
 * the archive, a PluginClassLoader, the LoadedApk object taken from ActivityThread, and the plugin
 * Application. update(path) runs the setup in a fixed order: set the path, parse the PackageInfo,
 * repoint every ApplicationInfo at plugin directories, build the class loader, then create the
 * LoadedApk with that loader. Each step reads what the one before produced, and globalConfigure
 * must already be set through configure. Query methods resolve intents through componentParser and
 * look up components by name in the pkgInfo arrays. onApplicationCreate installs providers and
 * receivers once the plugin Application exists.
 */
package com.elrozo.plugin.requisite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import com.elrozo.plugin.core.ComponentParser;
import com.elrozo.plugin.core.ObjectFactory;
import com.elrozo.plugin.engine.Plugin;
import com.elrozo.plugin.engine.PluginFactory;
import com.elrozo.plugin.engine.config.PluginGlobalConfigure;
import com.elrozo.plugin.engine.config.PluginPathConfigure;
import com.elrozo.plugin.loader.PluginClassLoader;
import com.elrozo.plugin.modify.ActivityRecordHacker;
import com.elrozo.plugin.modify.LoadedApkHacker;
import com.elrozo.plugin.reflect.Reflect;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * 每一个插件的信息与控制器
 *
 * @see Plugin
 */
class PluginImpl implements Plugin {

    /**
     * Default flag set passed to getPackageArchiveInfo; getPackageInfo and updatePackageInfo
     * compare requested flags against it to decide whether the cached pkgInfo is enough.
     */
    public static final int DEF_PI_FLAGS = 17551;

    /**
     * APK路径
     */
    public String apkPath;
    /**
     * APK信息 在内存中的镜像
     */
    private PackageInfo pkgInfo;
    /**
     * ApplicationContext
     */
    public Context hostContext;
    /**
     * LoadedApk 是否已加载？
     */
    public boolean isLoaded = false;
    /**
     * LoadedApk
     */
    public Object loadedApk;
    /**
     * PluginApplication
     */
    private Application apkApplication;

    /**
     * 路径配置信息
     */
    private PluginPathConfigure pathConfigure = PluginPathConfigure.DEFAULT;
    /**
     * 全局配置信息
     */
    private PluginGlobalConfigure globalConfigure;
    /**
     * ClassLoader
     */
    private PluginClassLoader pluginLoader;
    /**
     * 插件Activity名解析器
     */
    public final ComponentParser componentParser = new ComponentParser();

    private ArrayList<PluginLifeCycleListener> lifeCycleListeners = new ArrayList<PluginLifeCycleListener>(
            2);

    /**
     * 创建ClassLoader
     */
    public void createClassLoaderForSelf() {
        // Native libraries are unpacked into the per-package lib directory before the loader
        // exists. getPackageName reads pkgInfo, so createPackageInfoForSelf must already have run.
        NativeLibUnpacker.unPackSOFromApk(getPluginPath(),
                getLibExtrasDir(getPackageName()));
        // The loader keeps a reference to this plugin; PluginInstrumentation.newActivity reads it
        // back through getPlugin().
        pluginLoader = new PluginClassLoader(this);
        // Reads globalConfigure, so configure(PluginGlobalConfigure) must have been called first.
        if (globalConfigure.sharedLibraries.size() > 0) {
            pluginLoader.dependOn(globalConfigure.sharedLibraries);
        }
    }

    /**
     * Flags behind the current pkgInfo; bits are only ever OR'd in, by updatePackageInfo and
     * getPackageInfo.
     */
    private int piFlags = DEF_PI_FLAGS;

    /**
     * 创建PackageInfo
     */
    public void createPackageInfoForSelf() {
        // Resets to the defaults so that a re-parse after update does not carry flags from the
        // previous APK.
        piFlags = DEF_PI_FLAGS;
        pkgInfo = getApkPackageInfo(piFlags);
        // A null archive parse means the file could not be read as a package; failing here stops
        // every later pkgInfo read from hitting null.
        if (pkgInfo == null) {
            throw new RuntimeException("Make sure it is an complete Apk!");
        }
    }

    /**
     * 获取主APP的包名
     */
    @Override
    public String getHostPackageName() {
        return hostContext.getApplicationInfo().packageName;
    }

    /**
     * 获取插件的包名
     */
    @Override
    public String getPackageName() {
        return pkgInfo.packageName;
    }

    /**
     * 从APK文件获取PackageInfo
     */
    private PackageInfo getApkPackageInfo(int flags) {
        PackageInfo mPackageInfo = hostContext.getPackageManager()
                .getPackageArchiveInfo(apkPath, flags);
        if (mPackageInfo == null) {
            return null;
        }

        // Activities and services that declare no process name get the host package name, so they
        // are placed in the host's process.
        String targetPackage = hostContext.getPackageName();

        if (mPackageInfo.activities != null) {
            for (ActivityInfo ai : mPackageInfo.activities) {
                if (TextUtils.isEmpty(ai.processName)) {
                    ai.processName = targetPackage;
                }
            }
        }

        if (mPackageInfo.services != null) {
            for (ServiceInfo si : mPackageInfo.services) {
                if (TextUtils.isEmpty(si.processName)) {
                    si.processName = targetPackage;
                }
            }
        }

        return mPackageInfo;
    }

    /**
     * Re-parses only when flags adds a bit not already in piFlags. With piFlags = A|B, a request
     * for A returns the cached object, while a request for C sets piFlags to A|B|C and parses
     * again. The new parse brings fresh ApplicationInfo objects, so they must be repointed again.
     */
    private PackageInfo updatePackageInfo(int flags) {
        if ((piFlags | flags) != piFlags) {
            piFlags = (piFlags | flags);
            pkgInfo = getApkPackageInfo(piFlags);
            reflectAllApplicationInfo();
        }
        return pkgInfo;
    }

    /**
     * Repoints the top-level ApplicationInfo and each activity and service copy. Receiver and
     * provider copies are repointed only when the global configuration installs those components.
     */
    public void reflectAllApplicationInfo() {
        reflectApplicationInfo(pkgInfo.applicationInfo);
        if (pkgInfo.activities != null) {
            for (ActivityInfo ass : pkgInfo.activities) {
                reflectApplicationInfo(ass.applicationInfo);
            }
        }
        if (pkgInfo.services != null) {
            for (ServiceInfo si : pkgInfo.services) {
                reflectApplicationInfo(si.applicationInfo);
            }
        }
        if (globalConfigure.installReceiver && pkgInfo.receivers != null) {
            for (ActivityInfo ai : pkgInfo.receivers) {
                reflectApplicationInfo(ai.applicationInfo);
            }
        }
        if (globalConfigure.installContentProvider && pkgInfo.providers != null) {
            for (ProviderInfo pi : pkgInfo.providers) {
                reflectApplicationInfo(pi.applicationInfo);
            }
        }
    }

    /**
     * 把插件的ApplicationInfo指向插件自己的目录并运行在宿主进程中
     */
    private void reflectApplicationInfo(ApplicationInfo info) {
        // Directories come from pathConfigure, keyed by the plugin package name. The uid and
        // process name are the host's because the plugin runs inside the host process. metaData is
        // copied from the top-level ApplicationInfo so every component sees the same values.
        info.dataDir = getAppDataDir(getPackageName());
        info.nativeLibraryDir = getLibExtrasDir(getPackageName());
        info.publicSourceDir = apkPath;
        info.sourceDir = apkPath;
        info.uid = android.os.Process.myUid();
        info.metaData = pkgInfo.applicationInfo.metaData;
        info.processName = getHostContext().getApplicationInfo().processName;
    }

    @Override
    public String getAppDataDir(String pkg) {
        return pathConfigure.getAppDataDir(pkg);
    }

    @Override
    public String getDexOptDir(String pkg) {
        return pathConfigure.getDexOptDir(pkg);
    }

    @Override
    public String getLibExtrasDir(String pkg) {
        return pathConfigure.getLibExtrasDir(pkg);
    }

    /**
     * Signatures are fetched by a separate parse the first time a caller asks for them. They are
     * merged into the cached pkgInfo instead of replacing it, so the repointed ApplicationInfo
     * objects survive. Below API 14 the PackageManagerGuard helper does the parse.
     */
    public PackageInfo getPackageInfo(int flags) {
        if ((piFlags & PackageManager.GET_SIGNATURES) == 0
                && (flags & PackageManager.GET_SIGNATURES) != 0) {
            PackageInfo mp = null;
            if (Build.VERSION.SDK_INT < 14) {
                mp = PackageManagerGuard.getPackageArchiveInfo(apkPath,
                        PackageManager.GET_SIGNATURES);
            } else {
                mp = hostContext.getPackageManager().getPackageArchiveInfo(
                        apkPath, PackageManager.GET_SIGNATURES);
            }
            if (mp != null) {
                // Recording the bit means that a later signature request alone makes
                // updatePackageInfo return the cache rather than parse again.
                piFlags = (piFlags | PackageManager.GET_SIGNATURES);
                pkgInfo.signatures = mp.signatures;
            }
        }
        // Runs on every query, so loadedApk is refreshed from the current pkgInfo.applicationInfo
        // each time.
        createLoadedApkForSelf();
        // Flags inside the default set return the cache directly; any other bit goes through
        // updatePackageInfo.
        return (flags | DEF_PI_FLAGS) == DEF_PI_FLAGS ? pkgInfo
                : updatePackageInfo(flags);
    }

    private String mainActivityClassName;

    /**
     * Result is cached after the first call. It tries the activity matching ACTION_MAIN with
     * CATEGORY_LAUNCHER, then falls back to the first declared activity, and throws if the APK
     * declares none.
     */
    @Override
    public String getMainActivity() {
        if (mainActivityClassName == null) {
            Intent mainActivityIntent = new Intent(Intent.ACTION_MAIN);
            mainActivityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            mainActivityClassName = applyComponentName(componentParser.match(
                    "activity", mainActivityIntent));
            if (mainActivityClassName == null) {
                if (pkgInfo.activities != null && pkgInfo.activities.length > 0) {
                    mainActivityClassName = pkgInfo.activities[0].name;
                } else {
                    throw new RuntimeException("Can't find any activity in "
                            + apkPath + " ,Could you sure it is an apk?");
                }
            }
        }
        return mainActivityClassName;
    }

    private void installContentProviders(Application app) {
        ProviderInfo[] providers = pkgInfo.providers;
        if (providers != null && providers.length != 0) {
            // Sorts pkgInfo.providers itself, in ascending initOrder, so lower initOrder providers
            // are installed first.
            Arrays.sort(providers, new Comparator<ProviderInfo>() {
                @Override
                public int compare(ProviderInfo lhs, ProviderInfo rhs) {
                    return lhs.initOrder - rhs.initOrder;
                }
            });
            ArrayList<ProviderInfo> providerList = new ArrayList<ProviderInfo>(
                    providers.length);
            for (ProviderInfo providerInfo : providers) {
                providerList.add(providerInfo);
            }
            // A failure while installing providers is swallowed, so application startup still
            // continues to receivers and onCreate.
            try {
                ProxyActivityThread.currentActivityThread()
                        .installContentProviders(app, providerList);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Each receiver that has intent filters in the parsed manifest info is created once through
     * the plugin class loader. It is then registered on the plugin Application once per filter.
     * Receivers without filters are skipped, and a failure for one receiver moves on to the next.
     */
    @SuppressLint("NewApi")
    private void installReceivers(Application app) {
        ActivityInfo[] receivers = pkgInfo.receivers;
        if (receivers != null && receivers.length > 0) {
            for (ActivityInfo receiverInfo : receivers) {
                List<IntentFilter> intentFilters = componentParser
                        .getParseInfo().getReceiver(receiverInfo.name);
                if (intentFilters != null && intentFilters.size() > 0) {
                    try {
                        BroadcastReceiver receiver = (BroadcastReceiver) pluginLoader
                                .loadClass(receiverInfo.name).newInstance();
                        for (IntentFilter intentFilter : intentFilters) {
                            app.registerReceiver(receiver, intentFilter);
                        }
                    } catch (Throwable e) {

                    }
                }
            }
        }
    }

    /**
     * Uses the host Resources' compatibility info to ask ActivityThread for the LoadedApk of the
     * plugin's ApplicationInfo. It then swaps in pluginLoader so classes load from the APK. The
     * ApplicationInfo must be repointed and pluginLoader built before this runs.
     */
    public void createLoadedApkForSelf() {

        Context ctx = hostContext;
        Object mCompatibilityInfo = Reflect.on(ctx.getResources())
                .call("getCompatibilityInfo").get();

        Object loadedApkRef = ProxyActivityThread.currentActivityThread()
                .getPackageInfoNoCheck(pkgInfo.applicationInfo,
                        mCompatibilityInfo);
        LoadedApkHacker loadedApk = new LoadedApkHacker(loadedApkRef);
        loadedApk.setClassLoader(pluginLoader);
        // When configured, the LoadedApk reports the host package name instead of the plugin's.
        if (globalConfigure.useHostPackageName) {
            loadedApk.setPackageName(getHostPackageName());
        }
        this.loadedApk = loadedApkRef;
    }

    public void onApplicationCreate(Application app) {
        // Makes the plugin Application ActivityThread's initial application before any providers
        // or receivers are installed against it.
        ProxyActivityThread.currentActivityThread().setInitialApplication(app);
        this.apkApplication = app;

        if (globalConfigure.installContentProvider) {
            installContentProviders(apkApplication);
        }
        if (globalConfigure.installReceiver) {
            installReceivers(apkApplication);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ApkPath = ").append(apkPath).append("\n");
        builder.append("PackageInfo = ").append(pkgInfo).append("\n");
        builder.append("PluginLoader = ").append(pluginLoader).append("\n");
        builder.append("LoadedApk = ").append(loadedApk).append("\n");
        builder.append("Application = ").append(apkApplication).append("\n");
        return builder.toString();
    }

    /* 以下为提供过去的用于查询Android相关信息的函数 */

    public ApplicationInfo getApplicationInfo(int flags) {
        // Goes through getPackageInfo, so it also refreshes the LoadedApk and may re-parse the
        // archive.
        return getPackageInfo(flags).applicationInfo;
    }

    public ActivityInfo getActivityInfo(ComponentName componentName) {
        return getActivity(componentName.getClassName());
    }

    @Override
    public ActivityInfo getActivity(String clsName) {
        // Linear search by exact class name; returns null when the name is null or the APK has no
        // activities.
        if (pkgInfo.activities == null || clsName == null)
            return null;
        for (ActivityInfo ai : pkgInfo.activities) {
            if (ai.name.equals(clsName)) {
                return ai;
            }
        }
        return null;
    }

    public ActivityInfo resolveActivity(Intent intent) {
        // An explicit component in this plugin's package is looked up directly, unless it names an
        // android.app or android.support class. Those cases, other packages and implicit intents
        // fall through to the parser.
        if (intent.getComponent() != null) {
            ComponentName cn = intent.getComponent();
            if (getPackageName().equals(cn.getPackageName())
                    && !cn.getClassName().startsWith("android.app")
                    && !cn.getClassName().startsWith("android.support")) {
                return getActivity(cn.getClassName());
            }
        }
        String className = applyComponentName(componentParser.match(
                "activity", intent));
        if (className == null)
            return null;
        // Rewrites the caller's intent in place so it names the matched plugin class explicitly.
        intent.setClassName(getPackageName(), className);
        return getActivity(className);
    }

    /**
     * Normalizes manifest-style names against the plugin package. With package com.x, ".Main"
     * becomes com.x.Main, "Main" becomes com.x.Main, and "a.b.Main" is returned unchanged.
     */
    private String applyComponentName(String cls) {
        if (cls == null)
            return null;
        if (cls.charAt(0) == '.') {
            cls = getPackageName() + cls;
        } else if (cls.indexOf('.') == -1) {
            cls = getPackageName() + "." + cls;
        }
        return cls;
    }

    /**
     * Builds a ResolveInfo from the parser's match: priority and filter come from the matched
     * filter. activityInfo is null if the normalized name is not a declared activity.
     */
    public ResolveInfo queryIntentActivity(Intent intent, int flags) {
        ComponentParser.ParserResult result = componentParser.matchResult("activity",
                intent);
        if (result == null)
            return null;
        ResolveInfo info = new ResolveInfo();
        info.priority = result.filter.getPriority();
        info.filter = result.filter;
        info.activityInfo = getActivity(applyComponentName(result.name));
        return info;
    }

    public ServiceInfo getServiceInfo(ComponentName componentName) {
        return getService(componentName.getClassName());
    }

    /**
     * Same exact-name search as getActivity, over declared services.
     */
    public ServiceInfo getService(String clsName) {
        if (pkgInfo.services == null || clsName == null)
            return null;
        for (ServiceInfo ai : pkgInfo.services) {
            if (ai.name.equals(clsName)) {
                return ai;
            }
        }
        return null;
    }

    /**
     * Like resolveActivity, but without the shortcut for explicit components; the match also
     * rewrites the intent in place.
     */
    public ServiceInfo resolveService(Intent intent) {
        String className = applyComponentName(componentParser.match(
                "service", intent));
        if (className == null)
            return null;
        intent.setClassName(getPackageName(), className);
        return getService(className);
    }

    /**
     * Service counterpart of queryIntentActivity; serviceInfo is null when the matched name is not
     * a declared service.
     */
    public ResolveInfo queryIntentService(Intent intent, int flags) {
        ComponentParser.ParserResult result = componentParser.matchResult("service",
                intent);
        if (result == null)
            return null;
        ResolveInfo info = new ResolveInfo();
        info.priority = result.filter.getPriority();
        info.filter = result.filter;
        info.serviceInfo = getService(applyComponentName(result.name));
        return info;
    }

    /**
     * Exact-name search over declared receivers; null for a null name or when the APK declares no
     * receivers.
     */
    public ActivityInfo getReceiver(String clsName) {
        if (pkgInfo.receivers == null || clsName == null)
            return null;
        for (ActivityInfo ai : pkgInfo.receivers) {
            if (ai.name.equals(clsName)) {
                return ai;
            }
        }
        return null;
    }

    /**
     * Compares the whole authority string for equality, first match wins.
     */
    public ProviderInfo getContentProvider(String authority) {
        if (authority == null || pkgInfo.providers == null)
            return null;
        for (ProviderInfo pi : pkgInfo.providers) {
            if (pi.authority.equals(authority)) {
                return pi;
            }
        }
        return null;
    }

    public boolean containActivity(String activityName) {
        return getActivity(activityName) != null;
    }

    /**
     * 以下为接口方法
     */

    @Override
    public String getPluginPath() {
        return apkPath;
    }

    @Override
    public void configure(PluginPathConfigure pathConfigure) {
        this.pathConfigure = pathConfigure;
    }

    /**
     * globalConfigure has no default value, unlike pathConfigure, so this must be called before
     * setup.
     */
    @Override
    public void configure(PluginGlobalConfigure globalConfigure) {
        this.globalConfigure = globalConfigure;
    }

    @Override
    public PluginPathConfigure getPathConfigure() {
        return pathConfigure;
    }

    @Override
    public PluginGlobalConfigure getGlobalConfigure() {
        return globalConfigure;
    }

    @Override
    public PackageInfo getPackageInfo() {
        return pkgInfo;
    }

    @Override
    public boolean isOpened() {
        return isLoaded;
    }

    @Override
    public ClassLoader getPluginClassLoader() {
        return pluginLoader;
    }

    @Override
    public Context getHostContext() {
        return hostContext;
    }

    @Override
    public Application getPluginApplication() {
        return apkApplication;
    }

    @Override
    public Resources getPluginResources() {
        // Creates the LoadedApk on first use; Resources and AssetManager are read from it on each
        // call.
        if (loadedApk == null) {
            createLoadedApkForSelf();
        }
        return new LoadedApkHacker(loadedApk).getResources();
    }

    @Override
    public AssetManager getPluginAssetManager() {
        if (loadedApk == null) {
            createLoadedApkForSelf();
        }
        return new LoadedApkHacker(loadedApk).getResources().getAssets();
    }

    @Override
    public void addPluginLifeCycleListener(PluginLifeCycleListener res) {
        lifeCycleListeners.add(res);

    }

    @Override
    public void removePluginLifeCycleListener(PluginLifeCycleListener res) {
        lifeCycleListeners.remove(res);
    }

    /**
     * The setup steps run only when the file exists, in the order each needs. stop() runs either
     * way and finishes this plugin's activities.
     */
    @Override
    public void update(String path) {
        File apkFile = new File(path);
        if (apkFile.exists()) {
            setPluginPath(path);
            createPackageInfoForSelf();
            reflectAllApplicationInfo();
            createClassLoaderForSelf();
            createLoadedApkForSelf();
        }
        stop();
    }

    /**
     * Walks ActivityThread's activity records. Each live, not-finishing activity that
     * ObjectFactory maps to this plugin is finished.
     */
    @Override
    public void stop() {

        // 停止ActivityRecord相关Activity
        for (Object activityRecord : ProxyActivityThread.currentActivityThread()
                .getmActivities().values()) {
            Activity activity = new ActivityRecordHacker(activityRecord)
                    .getActivity();
            if (activity == null) {
                continue;
            }
            if (activity.isFinishing()) {
                continue;
            }
            Plugin mappedPlugin = ObjectFactory.lookUp(activity);
            if (mappedPlugin == this) {
                activity.finish();
            }
        }
        // 停止currentActivity
        Activity currentActivity = PluginInstrumentation.getInstance()
                .getCurrentActivity();
        if (currentActivity != null) {
            if (ObjectFactory.lookUp(currentActivity) == this) {
                if (!currentActivity.isFinishing()) {
                    currentActivity.finish();
                }
            }
        }
    }

    @Override
    public void stop(PluginCallBack res) {
        // The callback gets the plugin path before any activity is finished.
        if (res != null) {
            res.onStop(getPluginPath());
        }
        stop();
    }

    @Override
    public void start() {
        // Launch is delegated to PluginFactory with the host context, so the main activity starts
        // from the host.
        PluginFactory.getInstance().startMainActivity(hostContext, this);
    }

    @Override
    public void startActivity(String className) {
        PluginFactory.getInstance().startActivity(hostContext, this, className,
                null);
    }

    /**
     * Receiver counterpart of resolveService: on a match the intent is rewritten to the plugin
     * class and the declared ActivityInfo is returned.
     */
    public ActivityInfo resloveReceiver(Intent intent) {
        String className = applyComponentName(componentParser.match(
                "receiver", intent));
        if (className == null) {
            return null;
        }
        intent.setClassName(getPackageName(), className);
        return getReceiver(className);
    }

    public void setHostContext(Context hostContext) {
        this.hostContext = hostContext;
    }

    public void setPluginPath(String pluginPath) {
        this.apkPath = pluginPath;
    }

}
