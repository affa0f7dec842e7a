/*
 * Lazily created singleton that lays a translucent shadow FrameLayout over a window's content area
 * for the night skin and takes it away again. The layer carries the fixed view id
 * R.string.about_message. The add method uses that id to skip a duplicate, and the remove method
 * uses it to find the layer.
 */
package com.mx.garralia.core;

import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.mx.garralia.R;
import com.mx.brisarex.utils.Logger;

public class SkinShadowManager {

    public static final String SKIN_NIGHT_TYPE = "nightskin.skin";

    private final String tag = "SkinResource";

    private static SkinShadowManager instance = null;

    private SkinShadowManager() {
    }

    public static SkinShadowManager getInstance() {
        if (instance == null) {
            instance = new SkinShadowManager();
        }
        return instance;
    }

    public void applyShadowLayer(Window window) {
        // Works on the window's content container (ID_ANDROID_CONTENT), so the layer sits over the
        // content set by the activity or dialog.
        ViewGroup g = (ViewGroup) window.findViewById(Window.ID_ANDROID_CONTENT);
        addShadowLayer(g);
    }

    public void removeShadowLayer(Window window) {
        ViewGroup g = (ViewGroup) window.findViewById(Window.ID_ANDROID_CONTENT);
        View view = g.findViewById(R.string.about_message);
        if (view != null) {
            g.removeView(view);
            Logger.logInfo(tag, "removeShadowLayer has exist");
        } else {
            Logger.logInfo(tag, "removeShadowLayer not exist");
        }
    }

    public void addShadowLayer(ViewGroup g) {
        // At most one layer per container; it is appended last, so it draws over the children
        // already there.
        if (g.findViewById(R.string.about_message) == null) {
            FrameLayout shadowLayer = new FrameLayout(g.getContext());
            shadowLayer.setBackgroundResource(R.drawable.common_translucent_shadow);
            shadowLayer.setId(R.string.about_message);
            g.addView(shadowLayer);
            Logger.logInfo(tag, "addShadowLayer has note exist");
        } else {
            Logger.logInfo(tag, "addShadowLayer has exist");
        }
    }
}
