/*
 * Lists the accounts returned by the account manager as rows showing the account text, the
 * nickname and an asynchronously loaded avatar. fillList rebuilds every row, both when the view is
 * created and on each onEnter, and clears the kept avatar listeners first. Tapping a row copies
 * the stored credentials into the shared account info and asks the host to switch to the loading
 * fragment. Next switches to the login fragment, and the view state hides the toolbar while
 * showing the bottom bar, QR login and sign-in.
 */
package com.mx.garralia.account.view;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountInfo;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.analytics.StatsReporter;

import java.util.ArrayList;
import java.util.List;

/**
 * First screen when accounts have signed in on this device before: one row per account; a tap
 * signs that account in again with its stored password (loading screen), Next goes to the login
 * screen for another account.
 */
public class MultiAccountFragment extends AbstractAccountBaseFragment {

    /**
     * Null until createContentView runs; onEnter checks this before rebuilding.
     */
    private ViewGroup listLayout;
    /** The avatar loaders hold their listeners weakly, so the rows' listeners are kept here. */
    private final List<AccountAvatarLoader.LoadAccountAvatarListener> avatarListeners =
            new ArrayList<AccountAvatarLoader.LoadAccountAvatarListener>();

    @Override
    protected String getFragmentName() {
        return TAG_MULTI_ACCOUNT_LOGIN;
    }

    @Override
    protected void refreshViewState() {
        viewState.title = "";
        viewState.nextButtonText = getLocalizedString(R.string.account_login_other_account);
        viewState.toolbarVisibility = View.INVISIBLE;
        viewState.bottomVisibility = View.VISIBLE;
        viewState.qrLoginVisibility = View.VISIBLE;
        // Guest mode is entered from the login screen only.
        viewState.guestLoginVisibility = View.INVISIBLE;
        viewState.signInVisibility = View.VISIBLE;
    }

    @Override
    protected ViewGroup createContentView(LayoutInflater inflater) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.account_multi_account_layout, null);
        listLayout = (ViewGroup) root.findViewById(R.id.account_list);
        fillList(inflater);
        return root;
    }

    private void fillList(LayoutInflater inflater) {
        // The list is rebuilt from scratch, so calling this again from onEnter does not duplicate
        // rows.
        listLayout.removeAllViews();
        // Dropping the old rows' listeners lets them be collected, so a load still pending for a
        // removed row may then update nothing.
        avatarListeners.clear();
        for (final AccountInfo user : AccountManager.getInstance().getVisibleUsers()) {
            View row = inflater.inflate(R.layout.account_multi_account_item, listLayout, false);
            ((TextView) row.findViewById(R.id.account)).setText(user.getDisplayAccount());
            ((TextView) row.findViewById(R.id.nickname)).setText(user.nickname);
            final ImageView avatar = (ImageView) row.findViewById(R.id.account_avatar);
            AccountAvatarLoader.LoadAccountAvatarListener listener = new AccountAvatarLoader.LoadAccountAvatarListener() {
                @Override
                public void onAvatarLoaded(Bitmap bitmap) {
                    avatar.setImageBitmap(bitmap);
                }

                @Override
                public void onAvatarLoadedFail() {
                    // A failed load falls back to the default avatar.
                    avatar.setImageResource(R.drawable.account_default_user_avator);
                }
            };
            avatarListeners.add(listener);
            new AccountAvatarLoader(user, listener).loadAvatar();
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginAs(user);
                }
            });
            listLayout.addView(row);
        }
    }

    /** Fills the shared account info with the stored account and shows the loading screen. */
    private void loginAs(AccountInfo user) {
        AccountInfo info = getAccountInfo();
        // Without the shared info or a host there is nowhere to sign in, so the tap does nothing.
        if (info == null || accountHost == null) {
            return;
        }
        // All four fields are overwritten, so no value typed earlier for another account is left
        // in the shared info.
        info.account = user.account;
        info.password = user.password;
        info.accountType = user.accountType;
        info.countryCode = user.countryCode;
        StatsReporter.report("login_multi_account");
        accountHost.requestFragmentSwitch(getFragmentName(), TAG_ACCOUNT_LOADING);
    }

    @Override
    void onClickNext() {
        if (accountHost != null) {
            accountHost.requestFragmentSwitch(getFragmentName(), TAG_ACCOUNT_LOGIN);
        }
    }

    @Override
    public void onEnter() {
        super.onEnter();
        // Rebuilds only after the view exists and while attached, so accounts added or removed
        // while away appear on return.
        if (listLayout != null && getActivity() != null) {
            fillList(LayoutInflater.from(getActivity()));
        }
    }
}
