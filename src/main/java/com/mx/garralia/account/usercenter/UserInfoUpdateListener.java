package com.mx.garralia.account.usercenter;

import java.util.Date;

/**
 * Implemented by the activity hosting the profile pages: a page hands it the value the user
 * changed, and the host stores it.
 */
public interface UserInfoUpdateListener {

    /** The user picked a new birthday (null: none). */
    void onBirthdateChanged(Date birthdate);
}
