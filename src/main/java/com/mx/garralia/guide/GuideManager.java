/*
 * Adds a one-time full-screen hint over an activity's content view and removes it when tapped. A
 * lazily created singleton keeps mShowing for the hint currently on screen. The shown flag lives
 * in the default shared preferences, so showGuide does nothing once it has run on this install.
 */
package com.mx.garralia.guide;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.brisarex.utils.AppContext;

/**
 * The one-time guide of the page screen: the first time a page loads, a hint on the floating
 * toolbar covers the screen until it is tapped. Shown once per install.
 */
public class GuideManager {
    private static final String PREF_WEB_GUIDE_SHOWN = "guide_web_float_toolbar_shown";

    private static GuideManager sInstance;
    /**
     * True while the hint is on screen; it stops a second call from stacking another overlay
     * before the first is tapped away.
     */
    private boolean mShowing;

    public static synchronized GuideManager getInstance() {
        if (sInstance == null) {
            sInstance = new GuideManager();
        }
        return sInstance;
    }

    private GuideManager() {
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppContext.getAppContext());
    }

    public boolean shouldShowGuide() {
        return !mShowing && !prefs().getBoolean(PREF_WEB_GUIDE_SHOWN, false);
    }

    public void showGuide(Activity activity) {
        if (activity == null || !shouldShowGuide()) {
            return;
        }
        final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        mShowing = true;
        // Marked shown when the hint appears, not when it is tapped, so a guide left by closing
        // the screen does not come back.
        prefs().edit().putBoolean(PREF_WEB_GUIDE_SHOWN, true).apply();
        final TextView hint = new TextView(activity);
        hint.setText(R.string.guide_float_toolbar);
        hint.setTextColor(Color.WHITE);
        hint.setTextSize(18);
        hint.setGravity(Gravity.CENTER);
        // Alpha 0xb0 is 176 of 255, so the page shows through about 69% black.
        hint.setBackgroundColor(Color.argb(0xb0, 0, 0, 0));
        hint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                content.removeView(hint);
                mShowing = false;
            }
        });
        content.addView(hint, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
