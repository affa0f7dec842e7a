package com.mx.garralia.event;

/**
 * The skin changed to mSkinType ("skin_default" or "nightskin.skin").
 */
public class SkinEvent {
    public String mSkinType;

    public SkinEvent(String skinType) {
        mSkinType = skinType;
    }
}
