package com.mx.garralia.widget;

/**
 * A page that can consume the back key before its host does.
 */
public interface BackPressHandler {
    /**
     * @return true if the back press was handled here and the host must not act on it
     */
    boolean handlerBackPress();
}
