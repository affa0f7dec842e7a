package com.mx.garralia.skinlib.listener;

/**
 * Told when the skin changed, to take its colours and drawables again from SkinLoader.
 */
public interface SkinChangeListener {

    void applySkin();
}
