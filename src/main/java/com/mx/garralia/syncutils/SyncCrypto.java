package com.mx.garralia.syncutils;

import com.mx.garralia.account.AccountManager;
import com.mx.brisarex.utils.CryptoUtils;
import com.mx.brisarex.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

/**
 * Encryption of synced secrets (saved passwords, card contents). Data of a signed-in account is
 * sealed with a key derived from its user id, so every device of the account can open what another
 * one uploaded; guest data in the default database uses the guest key and carries the
 * {@link #GUEST_PREFIX} mark, so {@link #decrypt(String)} knows which key to use. Failures give "".
 */
public class SyncCrypto {
    private static final String LOG_TAG = "SyncCrypto";
    private static final String KEY_SALT = "mx-sync-key:";
    private static final String GUEST_KEY = KEY_SALT + "anonymous";
    /** Marks a value sealed with the guest key (Base64 text never contains '.'). */
    private static final String GUEST_PREFIX = "g.";

    private static String userKey() {
        return KEY_SALT + AccountManager.getInstance().getUserId();
    }

    /** Seals text with the signed-in account's key. */
    public static String encrypt(String text) {
        return seal(text, userKey(), "");
    }

    /** Seals text for the guest (default) database. */
    public static String encryptForDefaultDb(String text) {
        return seal(text, GUEST_KEY, GUEST_PREFIX);
    }

    /**
     * Seals text for the database in use now: the account's key when a user is signed in, the
     * guest key for the guest.
     */
    public static String encryptWithPasswordKey(String text) {
        return AccountManager.getInstance().isOnlineAnonymous() ? encryptForDefaultDb(text) : encrypt(text);
    }

    /** Opens a value sealed by any of the methods above. */
    public static String decrypt(String text) {
        if (text == null || text.length() == 0) {
            return "";
        }
        try {
            if (text.startsWith(GUEST_PREFIX)) {
                return CryptoUtils.decrypt(text.substring(GUEST_PREFIX.length()), GUEST_KEY);
            }
            return CryptoUtils.decrypt(text, userKey());
        } catch (GeneralSecurityException | UnsupportedEncodingException | IllegalArgumentException e) {
            Logger.logError(LOG_TAG, "decrypt failed: " + e);
            return "";
        }
    }

    private static String seal(String text, String key, String prefix) {
        if (text == null) {
            return "";
        }
        try {
            return prefix + CryptoUtils.encrypt(text, key);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            Logger.logError(LOG_TAG, "encrypt failed: " + e);
            return "";
        }
    }
}
