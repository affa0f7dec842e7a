/*
 * Callbacks of SkinLoader.loadSkin: onStart, then onSuccess or onFailed.
 */
package com.mx.garralia.skinlib.listener;

/**
 * Progress of SkinLoader.loadSkin.
 */
public interface ILoaderListener {

    void onStart();

    void onSuccess();

    void onFailed();
}
