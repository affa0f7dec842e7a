package com.mx.garralia.web.core;

import android.view.ViewGroup;

/**
 * Where a ClientViewManager shows its current client view.
 */
public interface ClientViewConfig {

    /**
     * The container that holds the current client view; the host adds it to its layout.
     */
    ViewGroup getView();
}
