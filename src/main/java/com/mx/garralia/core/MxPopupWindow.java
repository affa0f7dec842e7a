/*
 * PopupWindow that refreshes a night-skin shadow overlay inside its content view right before
 * showing. Both show methods first remove any existing overlay and then add a new one when the
 * night skin is active, so switching to day skin between shows clears it. The overlay is a
 * FrameLayout whose view id is a drawable resource id, and later calls find it by that id.
 */
package com.mx.garralia.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.mx.garralia.R;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.brisarex.utils.Logger;

public class MxPopupWindow extends PopupWindow {
    final private String logTag = "MxPopupWindow";

    public MxPopupWindow(Context context) {
        super(context);
    }

    public MxPopupWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MxPopupWindow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MxPopupWindow(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
    }


    FrameLayout shadowLayer = null;
    /**
     * Holds the view given to setContentView; the show methods read getContentView() instead.
     */
    View contentView = null;

    @Override
    public void setContentView(View contentView) {
        super.setContentView(contentView);
        this.contentView = contentView;
    }

    public void addShadowLayer(View contentView) {
        if (!BrowserSettings.getInstance().isNightSkin()) {
            return;
        }
        // Content that is not a ViewGroup cannot hold a child, so it gets no overlay.
        if (contentView instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) contentView;
            if (group.findViewById(R.drawable.common_translucent_shadow) == null) {
                shadowLayer = new FrameLayout(contentView.getContext());
                shadowLayer.setBackgroundResource(R.drawable.common_translucent_shadow);
                shadowLayer.setId(R.drawable.common_translucent_shadow);
                // Sized with the popup's own getWidth() and getHeight() and added last, so it
                // draws above the content.
                group.addView(shadowLayer, new ViewGroup.LayoutParams(getWidth(), getHeight()));
                Logger.logInfo(logTag, "addShadowLayer has not exist");
            } else {
                Logger.logInfo(logTag, "addShadowLayer has exist");
            }
        }
    }

    public void removeShadowLayer(View contentView) {
        // Cast without a check, so the content view must be a ViewGroup here.
        ViewGroup group = (ViewGroup) contentView;
        View view = group.findViewById(R.drawable.common_translucent_shadow);
        if (view != null) {
            group.removeView(view);
            Logger.logInfo(logTag, "removeShadowLayer has exist");
        } else {
            Logger.logInfo(logTag, "removeShadowLayer not exist");
        }
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // Remove before add: addShadowLayer skips when an overlay is present, so this order
        // replaces it with one sized to the popup's current dimensions.
        removeShadowLayer(getContentView());
        addShadowLayer(getContentView());
        super.showAtLocation(parent, gravity, x, y);
    }

    @Override
    public void showAsDropDown(View anchor) {
        removeShadowLayer(getContentView());
        addShadowLayer(getContentView());
        super.showAsDropDown(anchor);
    }
}
