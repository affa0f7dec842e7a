package com.mx.garralia.main;

import android.view.KeyEvent;

/**
 * A page of the home screen (quick dial, notes, user centre): told when it is shown or hidden,
 * and offered the keys first.
 */
public interface SearchBarAnimatable {

    /** The page became visible to the user (true) or was hidden (false). */
    void setUserVisible(boolean visible);

    /** @return true when the page consumed the key */
    boolean handleKeyEvent(int keyCode, KeyEvent event);
}
