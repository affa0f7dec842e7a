/*
 * Answers the process's package-manager calls about loaded plug-ins from the plug-ins' own
 * records. onRegister wraps the thread's package manager with ActivityManagerNativeGuard.wrap and
 * puts the wrapper in both places that hold it, so every lookup passes through intercept.
 * intercept picks the plug-in from the first argument and returns a record built by that plug-in,
 * or null for any call it does not answer.
 */
package com.elrozo.plugin.requisite;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;

import com.elrozo.plugin.engine.PluginRuntime;
import com.elrozo.plugin.framework.FrameworkServiceManager;
import com.elrozo.plugin.reflect.Reflect;

/**
 * Stands between the host process and the package manager, which knows nothing of plug-ins: asked
 * for a loaded plug-in's package, application or components, it answers from the plug-in's own
 * records; every other question goes to the system.
 */
public class PackageManagerGuard implements FrameworkServiceManager.Service,
        FrameworkServiceManager.Interceptor {

    /** Reads the package of the APK at path. */
    public static PackageInfo getPackageArchiveInfo(String path, int flags) {
        return PluginRuntime.sContext.getPackageManager().getPackageArchiveInfo(path, flags);
    }

    @Override
    public void onRegister() {
        // The unwrapped manager is read before either field is replaced, so the wrapper surrounds
        // the system's manager and not an earlier wrapper.
        Object manager = Reflect.on("android.app.ActivityThread").call("getPackageManager").get();
        Object proxy = ActivityManagerNativeGuard.wrap(manager, this);
        Reflect.on("android.app.ActivityThread").set("sPackageManager", proxy);
        // The host context's package manager keeps its own reference in mPM, so replacing only the
        // thread's static field would let lookups through that context skip intercept.
        Reflect.on(PluginRuntime.sContext.getPackageManager()).set("mPM", proxy);
    }

    @Override
    public Object intercept(String name, Object[] args) {
        // A call with no arguments is never answered here.
        if (args == null || args.length == 0) {
            return null;
        }
        PluginManager plugins = PluginManager.getInstance();
        Object first = args[0];
        // The plug-in is found by package name for a String, by the component's package for a
        // ComponentName, and only through an explicit component for an Intent; any other first
        // argument gives null.
        PluginImpl plugin = first instanceof String ? plugins.getPluginByPackage((String) first)
                : first instanceof ComponentName ? plugins.getPluginByPackage(((ComponentName) first).getPackageName())
                : first instanceof Intent ? plugins.getPluginFor((Intent) first) : null;
        // Providers are looked up by authority across every loaded plug-in, in load order, before
        // the null-plug-in check, because an authority is not a package name.
        if (name.equals("resolveContentProvider") && first instanceof String) {
            for (PluginImpl each : plugins.getPlugins()) {
                ProviderInfo provider = each.getContentProvider((String) first);
                if (provider != null) {
                    return provider;
                }
            }
            return null;
        }
        if (plugin == null) {
            return null;
        }
        // The second argument is taken as the flags when it is a number, so getPackageInfo("p",
        // 64) passes 64; otherwise 0.
        int flags = args.length > 1 && args[1] instanceof Number ? ((Number) args[1]).intValue() : 0;
        if (name.equals("getPackageInfo")) {
            return plugin.getPackageInfo(flags);
        } else if (name.equals("getApplicationInfo")) {
            return plugin.getApplicationInfo(flags);
        } else if (name.equals("getActivityInfo")) {
            return plugin.getActivityInfo((ComponentName) first);
        } else if (name.equals("getServiceInfo")) {
            return plugin.getServiceInfo((ComponentName) first);
        } else if (name.equals("getReceiverInfo")) {
            return plugin.getReceiver(((ComponentName) first).getClassName());
        } else if (name.equals("resolveIntent")) {
            // The activity found is wrapped in a ResolveInfo, and null is returned when the
            // plug-in declares no match, so no empty ResolveInfo is ever returned.
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = plugin.resolveActivity((Intent) first);
            return info.activityInfo == null ? null : info;
        } else if (name.equals("resolveService")) {
            ResolveInfo info = new ResolveInfo();
            info.serviceInfo = plugin.resolveService((Intent) first);
            return info.serviceInfo == null ? null : info;
        }
        return null;
    }
}
