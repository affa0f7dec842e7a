/*
 * Walks every entry of the APK and writes each matching library into libDir under its bare file
 * name, replacing any file of that name; libDir must already exist. Any failure is rethrown
 * unchecked with the APK path, and files copied before it stay.
 */
package com.elrozo.plugin.requisite;

import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Copies the native libraries that an APK holds for this device's ABI into a directory. */
public final class NativeLibUnpacker {

    private NativeLibUnpacker() {
    }

    public static void unPackSOFromApk(String apkPath, String libDir) {
        // SUPPORTED_ABIS[0] is the preferred ABI: on an arm64-v8a device lib/arm64-v8a/libfoo.so
        // becomes libDir/libfoo.so, while lib/arm64-v8a/x/libbar.so and other ABI folders are
        // skipped.
        String prefix = "lib/" + Build.SUPPORTED_ABIS[0] + "/";
        try {
            ZipFile apk = new ZipFile(apkPath);
            try {
                Enumeration<? extends ZipEntry> entries = apk.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    String name = entry.getName();
                    if (name.startsWith(prefix) && name.endsWith(".so")
                            && name.indexOf('/', prefix.length()) < 0) {
                        copy(apk.getInputStream(entry),
                                new File(libDir, name.substring(prefix.length())));
                    }
                }
            } finally {
                apk.close();
            }
        } catch (Exception e) {
            throw new RuntimeException("Can't unpack the native libraries of " + apkPath, e);
        }
    }

    private static void copy(InputStream in, File target) throws Exception {
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Both streams are closed even when a write fails; the zip file itself is closed by
            // the caller.
            out.close();
            in.close();
        }
    }
}
