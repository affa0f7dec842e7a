package com.mx.garralia.account;

/**
 * The activity that shows the account screens; a screen asks it to move on to another one.
 */
public interface AccountHost {

    /** Shows the screen tagged newFragmentTag in place of the one tagged curFragmentTag. */
    void requestFragmentSwitch(String curFragmentTag, String newFragmentTag);
}
