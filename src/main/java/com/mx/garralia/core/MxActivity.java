/*
 * Base activity that applies shared window behaviour on each resume: status bar styling, the
 * keep-screen-on flag, the night-skin shadow layer, the screen-rotation preference and, in tablet
 * mode, a dialog-sized window. It also records itself with ForegroundActivityTracker on resume and
 * turns skinning off on tablets. It plays tablet open and close transitions and passes itself to
 * LeakWatcher when destroyed.
 */
package com.mx.garralia.core;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.mx.garralia.R;
import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.intent.LeakWatcher;
import com.mx.garralia.intent.StatusBarHelper;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.skinlib.base.SkinBaseActivity;
import com.mx.garralia.tablet.TabletWindowHelper;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.Logger;

public class MxActivity extends SkinBaseActivity {
    /**
     * One static Handler is shared by every instance; its handleMessage does nothing, so messages
     * sent to it are ignored and only posted Runnables have an effect.
     */
    protected static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        };
    };

    public Handler getHandler() {
        return handler;
    }

    /**
     * This stays false unless a subclass calls setTabletMode. onCreate reads it for the open
     * animation, so it must be set before this onCreate runs to affect that animation.
     */
    private boolean tabletMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppConfig.getInstance().isTablet()) {
            setSkinEnabled(false);
        }
        applyOpenAnimation();
    };

    @Override
    protected void onResume() {
        super.onResume();
        StatusBarHelper.applyToWindow(getWindow());
        Logger.logDebug("StatusBar", "color");
        applyWindowSettings();
        // Set on every resume, so the tracker points at whichever activity came to the front last.
        ForegroundActivityTracker.getInstance().setActivity(MxActivity.this);
        // Reads the rotation preference, defaulting to "User". "Portrait" locks portrait,
        // "Landscape" locks landscape, and any other stored value falls back to the user's
        // rotation setting.
        String defaultTheme = PreferenceManager.getDefaultSharedPreferences(AppContext.getAppContext())
                .getString(getApplicationContext().getString(R.string.pref_key_header_screen_rotation), "User");
        if ("Portrait".equals(defaultTheme)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if ("Landscape".equals(defaultTheme)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }

        if (isTabletMode()){
            applyTabletWindow();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reapplied on pause as well, so the window flags and the shadow follow the current
        // settings at both points.
        applyWindowSettings();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LeakWatcher.getInstance().watch(this);
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish() so the override replaces the exit transition of this finish.
        applyCloseAnimation();
    }

    private void applyWindowSettings() {
        // addShadowLayer skips when a layer exists, so the repeated calls on resume and pause add
        // at most one.
        if (BrowserSettings.getInstance().defaultWakelock) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (BrowserSettings.getInstance().isNightSkin()) {
            SkinShadowManager.getInstance().applyShadowLayer(getWindow());
        } else {
            SkinShadowManager.getInstance().removeShadowLayer(getWindow());
        }
    }

    protected boolean isTabletMode() {
        return tabletMode;
    }

    protected void setTabletMode(boolean tabletMode) {
        this.tabletMode = tabletMode;
    }

    protected void applyOpenAnimation() {
        // Needs both this activity's tablet mode and a tablet device; either alone plays no custom
        // transition.
        if (isTabletMode() && AppConfig.getInstance().isTablet()) {
            overridePendingTransition(R.anim.tablet_activity_bottom_in, R.anim.tablet_activity_bottom_out);
        }
    }

    protected void applyCloseAnimation() {
        if (isTabletMode() && AppConfig.getInstance().isTablet()) {
            overridePendingTransition(R.anim.tablet_activity_bottom_in, R.anim.tablet_activity_bottom_out);
        }
    }

    protected void applyTabletWindow() {
        if (AppConfig.getInstance().isTablet()) {
            TabletWindowHelper.applyDialogSize(getWindow());
        }
    }
}
