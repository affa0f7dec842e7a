package com.mx.garralia.pwdmaster;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.mx.garralia.pwdmaster.autofill.AutoFillEntry;

/**
 * Base of the password manager pages. Once attached, activity is the hosting
 * {@link PasswordMasterActivity}, listener opens other pages and callback leaves the page or opens
 * a saved website.
 */
public class PwdFragment extends Fragment {

    /**
     * Leaving a page, or opening the details of a saved website password.
     */
    public interface PageCallback {
        void goBack();

        void onItemSelected(AutoFillEntry entry);
    }

    protected PasswordMasterActivity activity;
    protected PwdPageNavigator listener;
    protected PageCallback callback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PasswordMasterActivity) {
            activity = (PasswordMasterActivity) context;
            listener = activity;
            callback = new PageCallback() {
                @Override
                public void goBack() {
                    activity.popFragment();
                }

                @Override
                public void onItemSelected(AutoFillEntry entry) {
                    activity.showWebsiteDetail(entry);
                }
            };
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page on screen gets the first chance at back presses.
        if (activity != null) {
            activity.setCurrentFragment(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        callback = null;
    }

    /**
     * Returns true when the page consumed the back press. Pages that keep unsaved edits override
     * this.
     */
    public boolean handleBackPressed() {
        return false;
    }
}
