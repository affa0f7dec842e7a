package com.calsano.mge.utils;

import java.util.Locale;

/**
 * The language the game launcher works in. It is taken from the system locale the first time it
 * is asked for and kept for the rest of the process, so that game names stored and read under
 * "language_name" keys, and the server fields of the same name, stay the same while it runs.
 */
public final class LocaleUtils {

    private static String sLockedLanguage;

    private LocaleUtils() {
    }

    /** The locked language code in lower case, e.g. "en" or "zh". */
    public static synchronized String getLockedSystemLanguage() {
        if (sLockedLanguage == null) {
            sLockedLanguage = Locale.getDefault().getLanguage().toLowerCase(Locale.ENGLISH);
        }
        return sLockedLanguage;
    }

    /** Whether the locked language is Chinese; then the China game server is used. */
    public static boolean isChinese() {
        return "zh".equals(getLockedSystemLanguage());
    }
}
