package com.mx.garralia.account.usercenter;

/**
 * Asks the profile pages to show the current user's values again: 0 all of them, 1 the avatar,
 * 2 the nickname, 3 the gender, 4 the birthday.
 */
public class RefreshUserInfoEvent {

    private final int code;

    public RefreshUserInfoEvent(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
