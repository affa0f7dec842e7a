package com.mx.garralia.pwdmaster;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.mx.garralia.R;
import com.mx.garralia.widget.ToastManager;
import com.mx.brisarex.utils.PreferenceUtils;

/**
 * Steps of the password manager that follow a verification.
 */
public class PwdMasterHelper {

    /**
     * After a successful SMS verification: counts as an unlock (the active time starts again) and
     * shows the main page of the password manager in place of the verification page.
     */
    public static void onSmsVerified(Activity activity) {
        ToastManager.getInstance().show(R.string.pwd_sms_verify_success);
        if (activity instanceof FragmentActivity && !activity.isFinishing()) {
            PreferenceUtils.putLong(activity, PwdMasterUtils.getActiveTimeKey(), System.currentTimeMillis());
            FragmentActivity fa = (FragmentActivity) activity;
            fa.getSupportFragmentManager().popBackStack(null, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
            PwdMasterUtils.showMainFragment(fa);
        }
    }
}
