/*
 * Static helpers for the password master: opening its activity, installing the main fragment,
 * tracking a per-user last-active time in preferences, and mapping the user's VIP level to an item
 * limit. getExceedLimit stores the level it used in a static field that showExceedToast reads, so
 * the toast matches the most recent limit lookup.
 */
package com.mx.garralia.pwdmaster;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.mx.garralia.R;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.widget.ToastManager;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.DateUtils;
import com.mx.brisarex.utils.PreferenceUtils;

public class PwdMasterUtils {
    static final String KEY_PWD_ACTIVE_TIME = "pwd_active_time";
    /**
     * Five minutes in milliseconds; isActiveTimeExpired adds it to the stored time before
     * comparing.
     */
    private static final long ACTIVE_DELAY_TIME = 300000;

    private static final int VIP0_EXCEED = 300;
    private static final int VIP1_EXCEED = 500;
    private static final int VIP2_EXCEED = 800;
    private static final int VIP3_EXCEED = Integer.MAX_VALUE;

    /**
     * Level recorded by the last getExceedLimit call; starts at 0 until that method runs.
     */
    private static int vipLevel;

    /**
     * Prefixing the user id gives each account its own stored active time.
     */
    protected static String getActiveTimeKey() {
        return AccountManager.getInstance().getUserId() + KEY_PWD_ACTIVE_TIME;
    }

    public static void openPasswordMaster(Activity activity) {
        Intent passwordIntent = new Intent(activity, PasswordMasterActivity.class);
        activity.startActivity(passwordIntent);
        StatsReporter.report("user_center_password_master");
    }

    //判断是否超过了活动时间
    public static boolean isActiveTimeExpired(Context context) {
        // A missing or zero stored time gives 0 + 300000, long past, so the check reports expired;
        // resetActiveTime relies on this. A stored non-long value throws ClassCastException, which
        // is caught and yields false.
        try {
            long lastActiveTime = PreferenceUtils.getPreferences(context).getLong(getActiveTimeKey(), 0);
            lastActiveTime += ACTIVE_DELAY_TIME;
            if (DateUtils.getCurrentTime() > lastActiveTime) {
                return true;
            }
        }catch (ClassCastException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void resetActiveTime() {
        PreferenceUtils.putLong(AppContext.getAppContext(), getActiveTimeKey(), 0L);
    }

    /**
     * Anonymous users and level 0 get 300, levels 1 and 2 get 500 and 800, and level 3 or any
     * other value gets Integer.MAX_VALUE. The anonymous check comes first, so getOnlineUser's
     * level isn't read for anonymous users.
     */
    public static int getExceedLimit() {
        if (AccountManager.getInstance().isOnlineAnonymous()
                || AccountManager.getInstance().getOnlineUser().vipLevel == 0) {
            vipLevel = 0;
            return VIP0_EXCEED;
        } else if (AccountManager.getInstance().getOnlineUser().vipLevel == 1) {
            vipLevel = 1;
            return VIP1_EXCEED;
        } else if (AccountManager.getInstance().getOnlineUser().vipLevel == 2) {
            vipLevel = 2;
            return VIP2_EXCEED;
        } else if (AccountManager.getInstance().getOnlineUser().vipLevel == 3) {
            vipLevel = 3;
            return VIP3_EXCEED;
        } else {
            vipLevel = 3;
            return VIP3_EXCEED;
        }
    }

    /**
     * Shows nothing for level 3, whose limit has no practical cap. Call getExceedLimit first, or
     * the toast uses the level from an earlier lookup.
     */
    public static void showExceedToast() {
        if (vipLevel == 0) {
            ToastManager.getInstance().show(AppContext.getAppContext()
                    .getString(R.string.pwd_exceed_toast_0, VIP0_EXCEED));
        } else if (vipLevel == 1) {
            ToastManager.getInstance().show(AppContext.getAppContext()
                    .getString(R.string.pwd_exceed_toast_1, VIP1_EXCEED));
        } else if (vipLevel == 2) {
            ToastManager.getInstance().show(AppContext.getAppContext()
                    .getString(R.string.pwd_exceed_toast_2, VIP2_EXCEED));
        }
    }

    public static void showMainFragment(FragmentActivity activity) {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        // Replaces whatever the container holds, tagging the new fragment pwdMainFragment.
        transaction.replace(R.id.pwdmaster_activity_container, new PwdMasterMainFragment(), "pwdMainFragment");
        transaction.commit();
    }
}
