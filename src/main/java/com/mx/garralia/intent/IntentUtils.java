/*
 * Reads string extras without letting unparcelling failures escape, and turns "intent:" or legacy
 * "#Intent;" URI strings into Intent objects.
 */
package com.mx.garralia.intent;

import android.content.Intent;
import android.os.BadParcelableException;

import java.net.URISyntaxException;

public class IntentUtils {
    public static final String INTENT_PREFIX = "intent:";
    public static final String INTENT_PREFIX_LEGACY = "#Intent;";

    /**
     * Returns null both when the key is absent and when unparcelling the extras throws
     * BadParcelableException.
     */
    public static String getStringExtraSafe(Intent intent, String key) {
        String keyValue;
        try {
            keyValue = intent.getStringExtra(key);
        } catch (BadParcelableException e) {
            return null;
        }
        return keyValue;
    }

    public static Intent parseIntentUri(String uri) {
        boolean success = false;
        int flags = 0;
        Intent intent = null;

        // Only the "intent:" form gets URI_INTENT_SCHEME; the legacy form is parsed with flags 0,
        // and any other string returns null without parsing. A malformed URI is printed and also
        // yields null.
        if (uri.startsWith(INTENT_PREFIX)) {
            success = true;
            flags = Intent.URI_INTENT_SCHEME;
        } else if (uri.startsWith(INTENT_PREFIX_LEGACY)) {
            success = true;
        }

        if (success) {
            try {
                intent = Intent.parseUri(uri, flags);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }

        return intent;
    }
}
