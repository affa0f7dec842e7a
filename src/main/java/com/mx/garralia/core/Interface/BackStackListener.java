package com.mx.garralia.core.Interface;

import android.os.Bundle;

/**
 * Implemented by activities that host a stack of pages.
 */
public interface BackStackListener {

    /**
     * Leaves the current page, as a back press would.
     */
    void goBack();

    /**
     * Pops the top page, or finishes the host when it is the last one.
     */
    void popBackOrFinish();

    /**
     * Pushes the page with the given id, handing it args.
     */
    void openPage(int pageId, Bundle args);
}
