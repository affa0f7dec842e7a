package com.mx.garralia.widget;

/**
 * A layout that follows its host page's resume and pause.
 */
public interface IViewGroupState {
    void onResume();

    void onPause();
}
