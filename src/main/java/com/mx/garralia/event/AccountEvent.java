package com.mx.garralia.event;

/**
 * Account notices for the user centre pages.
 */
public class AccountEvent {

    /**
     * The avatar of the signed-in user has been downloaded and can be shown.
     */
    public static class AccountAvatarDownloadEvent {
    }

    /**
     * The user signed out.
     */
    public static class AccountLogoutEvent {
    }
}
