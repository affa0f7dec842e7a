/*
 * Wraps one framework LoadedApk and reaches it only through Reflect, which searches its class and
 * superclasses for the named field or no-argument method, so a name this platform lacks fails with
 * Reflect.ReflectException.
 */
package com.elrozo.plugin.modify;

import android.content.res.Resources;

import com.elrozo.plugin.reflect.Reflect;

/** Reads and changes the hidden fields of a framework LoadedApk. */
public class LoadedApkHacker {

    private final Object loadedApk;

    public LoadedApkHacker(Object loadedApk) {
        this.loadedApk = loadedApk;
    }

    public void setClassLoader(ClassLoader classLoader) {
        Reflect.on(loadedApk).set("mClassLoader", classLoader);
    }

    public void setPackageName(String packageName) {
        Reflect.on(loadedApk).set("mPackageName", packageName);
    }

    public Resources getResources() {
        return Reflect.on(loadedApk).call("getResources").get();
    }
}
