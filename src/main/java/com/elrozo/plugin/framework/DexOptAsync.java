package com.elrozo.plugin.framework;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.zip.ZipFile;

import dalvik.system.DexClassLoader;

/**
 * Prepares a plug-in APK's code off the main thread: opening it with a DexClassLoader writes its
 * optimized dex into the given directory. The callbacks run on the main thread; the load fails when
 * the file is no APK with code.
 */
public final class DexOptAsync {

    public interface DexOptCallback {
        void onStart(String apkPath);

        void onLoadSuccess(String apkPath);

        void onLoadFailed(String apkPath);
    }

    private DexOptAsync() {
    }

    public static void OptDex(final String apkPath, final String optDir, final DexOptCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        callback.onStart(apkPath);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok;
                try {
                    ZipFile apk = new ZipFile(new File(apkPath));
                    ok = apk.getEntry("classes.dex") != null;
                    apk.close();
                    if (ok) {
                        new DexClassLoader(apkPath, optDir, null, DexOptAsync.class.getClassLoader());
                    }
                } catch (Throwable e) {
                    ok = false;
                }
                final boolean loaded = ok;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loaded) {
                            callback.onLoadSuccess(apkPath);
                        } else {
                            callback.onLoadFailed(apkPath);
                        }
                    }
                });
            }
        }, "DexOptAsync").start();
    }
}
