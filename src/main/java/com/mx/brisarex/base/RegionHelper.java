package com.mx.brisarex.base;

import java.util.Locale;

/**
 * Tells whether the device is set to mainland China, which picks the inland variants of the news
 * sources.
 */
public class RegionHelper {

    /**
     * True when the default locale's country is CN (e.g. zh_CN); Hong Kong, Macau and Taiwan
     * count as overseas.
     */
    public static boolean isInland() {
        return "CN".equalsIgnoreCase(Locale.getDefault().getCountry());
    }
}
