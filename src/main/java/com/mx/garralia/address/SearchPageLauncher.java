/*
 * Opens the search page as a dialog fragment under the fixed tag "address_page", either as a
 * tablet dialog through showTablet or as a full-screen MxSearchPageDialog through showDialog. Both
 * paths first call isShowing and then pass the same arguments: an optional url, an optional start
 * x of the search icon, and a search mode that defaults to RECOMMEND. The single shared instance
 * keeps a dismissing flag. reopen sets that flag before dismissing the old dialog, so the very
 * next isShowing reports no dialog even while the old one is still visible.
 */
package com.mx.garralia.address;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import com.mx.garralia.R;
import com.mx.garralia.core.BaseDialogFragment;
import com.mx.garralia.tablet.TabletSearchPageDialog;
import com.mx.brisarex.utils.AppContext;

public class SearchPageLauncher {
    public static final int ADDRESS_MODULE_ID = 8192;
    public static final String HISTORY_MODULE_TITLE = AppContext.getString(R.string.search);
    /**
     * Set by dismissExisting and cleared by every isShowing call that finds a dialog; while it is
     * set, a visible dialog is treated as gone.
     */
    public boolean dismissing = false;

    /**
     * The instance is created by class initialization on the first getInstance call and is never
     * replaced.
     */
    private static class InstanceHolder {
        static SearchPageLauncher instance = new SearchPageLauncher();
    }

    private SearchPageLauncher() {
    }

    public static SearchPageLauncher getInstance() {
        return InstanceHolder.instance;
    }

    public void showAtPosition(FragmentActivity activity) {
        showAt(activity, 0);
    }

    /**
     * Opens the tablet form with no url, start x or listener, so its mode falls back to RECOMMEND.
     */
    public void show(FragmentActivity activity) {
        showTablet(activity, null, 0, null, null, null);
    }

    /**
     * The home url opens the plain page. Any other url, null included, opens the tablet dialog in
     * EDIT mode.
     */
    public void showFromView(FragmentActivity activity, String url, View view) {
        if ("mx://home".equals(url)) {
            show(activity);
        } else {
            showTablet(activity, url, 0, MxSearchPageDialog.SearchMode.EDIT, null, view);
        }
    }


    /**
     * Dismissing first sets dismissing, so the isShowing check in showAtPosition passes even if
     * the old dialog has not yet left the screen.
     */
    public void reopen(FragmentActivity activity) {
        dismissExisting(activity);
        showAtPosition(activity);
    }

    public void showWithListener(FragmentActivity activity, MxSearchPageDialog.SearchDismissListener listener) {
        showDialog(activity, null, 0, null, listener);
    }

    public void showAt(FragmentActivity activity, int startX) {
        showDialog(activity, null, startX, null, null);
    }

    public void showWithUrl(FragmentActivity activity, String url) {
        showDialog(activity, url, 0, MxSearchPageDialog.SearchMode.EDIT, null);
    }

    /**
     * Does nothing if a search dialog is already visible under the tag. The new dialog is shown on
     * the activity's support fragment manager.
     */
    public void showTablet(FragmentActivity activity, String url, int x, MxSearchPageDialog.SearchMode mode, MxSearchPageDialog.SearchDismissListener listener, View view) {
        if (isShowing(activity)) return;
        TabletSearchPageDialog searchPageDialog = new TabletSearchPageDialog();
        if (listener != null) {
            searchPageDialog.setDismissListener(listener);
        }
        Bundle args = new Bundle();
        // An empty url and an x of zero or less are left out of the bundle, so the dialog sees
        // them as absent rather than as empty values.
        if (!TextUtils.isEmpty(url)) {
            args.putString("address_url", url);
        }
        if (x > 0) {
            args.putInt("searchicon_start_x", x);
        }
        args.putSerializable("state", mode == null ? MxSearchPageDialog.SearchMode.RECOMMEND : mode);
        searchPageDialog.setArguments(args);
        searchPageDialog.show(activity.getSupportFragmentManager(), "address_page");
    }

    /**
     * Uses the same argument layout as showTablet but builds the full-screen dialog with a
     * frameless style.
     */
    private void showDialog(FragmentActivity activity, String url, int x, MxSearchPageDialog.SearchMode mode, MxSearchPageDialog.SearchDismissListener listener) {
        if (isShowing(activity)) return;
        MxSearchPageDialog searchPageDialog = new MxSearchPageDialog();
        if (listener != null) {
            searchPageDialog.setDismissListener(listener);
        }
        // 设置全屏样式
        searchPageDialog.setStyle(DialogFragment.STYLE_NO_FRAME,
                R.style.MxSearchDialogFullScreenStyle);

        Bundle args = new Bundle();
        if (!TextUtils.isEmpty(url)) {
            args.putString("address_url", url);
        }
        if (x > 0) {
            args.putInt("searchicon_start_x", x);
        }
        args.putSerializable("state", mode == null ? MxSearchPageDialog.SearchMode.RECOMMEND : mode);

        searchPageDialog.setArguments(args);
        searchPageDialog.show(activity.getSupportFragmentManager(), "address_page");
    }

    private void dismissExisting(FragmentActivity activity) {
        // Only a full-screen dialog is dismissed here. A tablet dialog under the same tag is left
        // open, and dismissing stays unchanged.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("address_page");
        if (fragment instanceof MxSearchPageDialog) {
            MxSearchPageDialog dialog = (MxSearchPageDialog) fragment;
            dismissing = true;
            dialog.dismiss();
        }
    }

    /**
     * A dialog of either type counts as showing only when it is visible and dismissing is unset.
     * Both branches clear the flag, so a dismissal set by reopen affects only one check.
     */
    private boolean isShowing(FragmentActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("address_page");
        if (fragment instanceof MxSearchPageDialog || fragment instanceof TabletSearchPageDialog) {
            if (((BaseDialogFragment) fragment).isVisible() && !dismissing) {
                dismissing = false;
                return true;
            } else {
                dismissing = false;
                return false;
            }
        } else {
            return false;
        }
    }
}
