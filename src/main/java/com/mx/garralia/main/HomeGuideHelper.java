/*
 * Decides when the home-screen guide dialogs appear and remembers, per account, which ones have
 * been seen. checkHomeGuide and checkMultiWindowGuide post delayed tasks that show a guide only
 * when two things hold: its shown-state key is false and its click flag (a prefix followed by the
 * user id) is true. recordGuideClick writes those flags. HomeGuideDialog reports back through
 * onGuideAction, which marks the mode shown. For the close-page guide it then either chains the
 * multi-page guide or marks that one shown too. In landscape nothing is recorded and nothing is
 * shown.
 */
package com.mx.garralia.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.intent.BrowserNavigator;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.utils.PreferenceUtils;

/**
 * 引导页面
 */
public class HomeGuideHelper implements HomeGuideDialog.GuideActionListener {

    public static final String LOG_TAG = "HomeGuideHelper";
    /**
     * Lazily created on the first getInstance call. It is also the listener handed to each dialog
     * built in showGuide, so dialog callbacks come back to this object.
     */
    private static HomeGuideHelper instance;

    public static final String HOME_GUIDE_CLICK_MULTI_WINDOW = "home_guide_click_multi_window_";
    private static final String HOME_GUIDE_CLICK_HOME = "home_guide_click_home_";

    /**
     * Guide modes also form the suffix of the shown-state key. 0 is the close-page guide, 1 is the
     * multi-page guide that only follows mode 0, and 2 is the setting guide.
     */
    public static final int GUIDE_MODE_SETTING = 2;
    private static final int GUIDE_CLOSE_PAGE = 0;
    private static final int GUIDE_MULTI_PAGE = 1;
    private static final String HOME_GUIDE_HAS_SHOWN = "home_guide_has_shown_";

    private HomeGuideHelper() {

    }

    public static HomeGuideHelper getInstance() {
        if (instance == null) {
            instance = new HomeGuideHelper();
        }
        return instance;
    }

    public void checkHomeGuide() {
        BrowserNavigator.postDelayedToUiThread(new Runnable() {
            @Override
            public void run() {
                // The show check runs before the flag is recorded, so the setting guide appears
                // only if the flag was already stored by an earlier visit or another caller.
                showHomeGuide();
                recordGuideClick(HOME_GUIDE_CLICK_HOME, true);
            }
        }, 200);
    }

    public void checkMultiWindowGuide() {
        BrowserNavigator.postDelayedToUiThread(new Runnable() {
            @Override
            public void run() {
                showMultiWindowGuide();
            }
        }, 500);
    }


    /**
     * Writes status under guidePrefix followed by the current user id. For example,
     * HOME_GUIDE_CLICK_HOME with user "u1" gives the key "home_guide_click_home_u1". In landscape
     * the write is skipped, so a landscape visit never enables a guide.
     */
    public static void recordGuideClick(String guidePrefix, boolean status) {
        Context appContext = AppContext.getAppContext();
        boolean isLandscape = appContext.getResources().getConfiguration().orientation == Configuration
                .ORIENTATION_LANDSCAPE;
        if (!isLandscape) {// 横屏不记录设置
            Logger.logDebug(LOG_TAG, "click " + guidePrefix + status);
            String userId = AccountManager.getInstance().getUserId();
            PreferenceUtils.putBoolean(appContext, guidePrefix + userId, status);
        }
    }

    /**
     * The shown-state key puts the user id first: user "u1" and mode 2 give
     * "u1home_guide_has_shown_2". isGuideShown reads the same key with a default of false.
     */
    public static void setGuideShown(String userId, int guideMode, boolean isShow) {
        PreferenceUtils.putBoolean(AppContext.getAppContext(), userId + HOME_GUIDE_HAS_SHOWN + guideMode, isShow);
    }

    private static boolean isGuideShown(String userId, int guideMode) {
        SharedPreferences preference = PreferenceUtils.getPreferences(AppContext.getAppContext());
        return preference.getBoolean(userId + HOME_GUIDE_HAS_SHOWN + guideMode, false);
    }

    private static boolean isGuideFlagSet(String userId, String guidePrefix) {
        SharedPreferences preference = PreferenceUtils.getPreferences(AppContext.getAppContext());
        return preference.getBoolean(guidePrefix + userId, false);
    }

    private void showMultiWindowGuide() {
        String userId = AccountManager.getInstance().getUserId();
        if (!isGuideShown(userId, GUIDE_CLOSE_PAGE) && isGuideFlagSet(userId, HOME_GUIDE_CLICK_MULTI_WINDOW)) {
            showGuide(GUIDE_CLOSE_PAGE);
        }
    }

    private void showHomeGuide() {
        String userId = AccountManager.getInstance().getUserId();
        if (!isGuideShown(userId, GUIDE_MODE_SETTING) && isGuideFlagSet(userId, HOME_GUIDE_CLICK_HOME)) {
            showGuide(GUIDE_MODE_SETTING);
        }
    }

    /**
     * Called back from the dialog, and the mode is marked shown whatever show is. For the
     * close-page guide, show true opens the multi-page guide 300 ms later. show false marks the
     * multi-page guide shown, so it is not offered later.
     */
    @Override
    public void onGuideAction(int guideMode, boolean show) {
        String userId = AccountManager.getInstance().getUserId();
        setGuideShown(userId, guideMode, true);
        if (guideMode == GUIDE_CLOSE_PAGE) {
            if (show) {
                BrowserNavigator.postDelayedToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showGuide(GUIDE_MULTI_PAGE);
                    }
                }, 300);
            } else {
                setGuideShown(userId, GUIDE_MULTI_PAGE, true);
            }
        }

    }

    /**
     * Nothing is marked here, only in onGuideAction, so a guide skipped in landscape stays
     * eligible for a later check. Only the setting guide carries a picture; the other two pass -1
     * in that slot. Unknown modes fall through the switch and show nothing.
     */
    private void showGuide(int guideMode) {
        Context appContext = AppContext.getAppContext();
        boolean isLandscape = appContext.getResources().getConfiguration().orientation == Configuration
                .ORIENTATION_LANDSCAPE;
        if (!isLandscape) {// 横屏不显示引导页面
            switch (guideMode) {
                case GUIDE_CLOSE_PAGE:
                    HomeGuideDialog.showGuide(new HomeGuideDialog.GuideData(GUIDE_CLOSE_PAGE, -1, R.string.home_guide_desc_to_left,
                            R.drawable.home_guide_bottom_left, this));
                    break;
                case GUIDE_MULTI_PAGE:
                    HomeGuideDialog.showGuide(new HomeGuideDialog.GuideData(GUIDE_MULTI_PAGE, -1, R.string.home_guide_desc_to_right,
                            R.drawable.home_guide_bottom_right, this));
                    break;
                case GUIDE_MODE_SETTING:
                    HomeGuideDialog.showGuide(new HomeGuideDialog.GuideData(GUIDE_MODE_SETTING, R.drawable.max_guide_pic,
                            R.string.home_guide_desc_to_up, R.drawable.home_guide_bottom_up, this));
                    break;
            }
        }
    }
}
