/*
 * Detects whether the process runs on ART by scanning /proc/self/maps for libart.so, caching the
 * answer after the first call.
 */
package com.elrozo.plugin.core;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.concurrent.atomic.AtomicBoolean;

public class Mode {

    private static AtomicBoolean isArtMode = null;

    public static synchronized boolean isArtMode() {
        // The scan runs only on the first call, and the synchronized method keeps concurrent first
        // calls from scanning twice.
        if (isArtMode == null) {
            BufferedReader bufferedReader = null;
            try {
                // Created before reading, so a read failure, swallowed below, leaves a cached
                // false instead of a retry on later calls.
                isArtMode = new AtomicBoolean(false);
                // ART is in use when libart.so is mapped into this process
                bufferedReader = new BufferedReader(new FileReader("/proc/self/maps"));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    if (line.indexOf("libart.so") > 0){
                        isArtMode.set(true);
                    }
                }

            } catch (Exception e) {
            } finally {
                try {
                    if (bufferedReader != null) {
                        bufferedReader.close();
                    }
                } catch (Throwable ignored) {

                }
            }
        }
        return isArtMode.get();
    }
}
