package com.mx.garralia.pwdmaster;

/**
 * Opens the pages of the password manager. Implemented by {@link PasswordMasterActivity}; pages
 * reach it through {@link PwdFragment#listener}.
 */
public interface PwdPageNavigator {
    /**
     * 1 account info, 2 private info, 3 saved website passwords, 4 security info, 5 password
     * generator.
     */
    void showPage(int type);

    /**
     * 20 device records, 52 "is my password manager safe".
     */
    void showSecurityPage(int type);
}
