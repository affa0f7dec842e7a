/*
 * Dialog base that applies or removes the night-skin shadow layer over its window every time it is
 * shown.
 */
package com.mx.garralia.core;

import android.content.Context;

import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.skinlib.base.SkinBaseDialog;

public class MxDialog extends SkinBaseDialog {

    public MxDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public MxDialog(Context context) {
        super(context);
    }

    @Override
    public void show() {
        super.show();
        applySkin();
    }

    public void applySkin() {
        if (BrowserSettings.getInstance().isNightSkin()) {
            SkinShadowManager.getInstance().applyShadowLayer(getWindow());
        } else {
            SkinShadowManager.getInstance().removeShadowLayer(getWindow());
        }
    }
}
