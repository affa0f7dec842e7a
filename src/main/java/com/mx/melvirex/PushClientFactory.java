package com.mx.melvirex;

import android.content.Context;
import android.os.Build;

/**
 * Picks the push service for the device ("MI" on Xiaomi devices, "DEFAULT" elsewhere) and creates
 * its client.
 */
public interface PushClientFactory {

    String detectType(Context context);

    PushClient createClient(String type);

    final class Factory implements PushClientFactory {
        private static final Factory instance = new Factory();

        public static Factory getInstance() {
            return instance;
        }

        @Override
        public String detectType(Context context) {
            return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER) ? "MI" : "DEFAULT";
        }

        @Override
        public PushClient createClient(String type) {
            return new VendorPushClient(type);
        }
    }
}
