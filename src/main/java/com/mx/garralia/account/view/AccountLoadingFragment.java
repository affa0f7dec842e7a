/*
 * Shows progress while logging in with an account already held in the shared AccountInfo. When
 * opened from the multi-account login screen, it logs in at once with AccountInfo's account and
 * password, shows the progress bar and hides the activity's Next button. The same login restarts
 * each time the fragment is unhidden. While Next is hidden, back presses are swallowed. Success
 * enters the main activity after a 300 ms delay. Errors either show a message and bring Next back,
 * or, for codes 102, 14 and 11, switch to the password screen.
 */
package com.mx.garralia.account.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mx.garralia.ImageLoader;
import com.mx.garralia.R;
import com.mx.garralia.account.AccountCallbacks;
import com.mx.garralia.account.AccountErrorMessages;
import com.mx.garralia.account.AccountInfo;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.core.ForegroundActivityTracker;

public class AccountLoadingFragment extends AbstractAccountBaseFragment implements AccountCallbacks.AccountCallback {

    private ProgressBar progressBar;
    private TextView accountText;
    private TextView errorHintView;
    private ImageView avatarView;

    private View rootView;

    @Override
    protected void refreshViewState() {
        viewState.title = "";
        viewState.toolbarVisibility = View.INVISIBLE;
        viewState.nextButtonText = getLocalizedString(R.string.account_next_back);
        viewState.guestHintVisibility = View.GONE;
    }

    @Override
    protected ViewGroup createContentView(LayoutInflater inflater) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.account_loading, null);
        rootView = root;
        initViews(root);
        return root;
    }

    /**
     * accountText is assigned before onEnter runs, so onEnter can fill the account label; the
     * login is started only after that.
     */
    private void initViews(ViewGroup root) {
        AccountManager.getInstance().setAccountCallback(this);
        accountText = (TextView) root.findViewById(R.id.account);
        errorHintView = (TextView) root.findViewById(R.id.error_hint);
        progressBar = (ProgressBar) root.findViewById(R.id.progress);

        onEnter();
        startMultiAccountLogin();
    }

    /**
     * The avatar view is looked up once. Its image comes from the stored user with the same
     * account, or the default drawable if none matches.
     */
    private void refreshAvatar() {
        if (avatarView == null) {
            avatarView = (ImageView) rootView.findViewById(R.id.account_avatar);
        }
        AccountManager accountManager = AccountManager.getInstance();
        AccountInfo accountInfo = getAccountInfo();
        AccountInfo accountBean = accountManager.findUserByAccount(accountInfo.account);
        if (accountBean != null) {
            ImageLoader.getInstance().displayImageWithPlaceholder(accountBean.getAvatarUrl(), avatarView, getResources().getDrawable(R.drawable.account_default_user_avator));
        } else {
            avatarView.setImageResource(R.drawable.account_default_user_avator);
        }
    }

    /**
     * Logs in only when opened from multi-account login. fromFragmentTag must be non-null here,
     * since equals is called on it.
     */
    private void startMultiAccountLogin() {
        if (fromFragmentTag.equals("tag_multi_account_login")) {
            // Hiding Next also makes consumeBackPress swallow back presses until a result arrives.
            setLoadingState(View.INVISIBLE);
            setProgressVisibility(View.VISIBLE);
            errorHintView.setVisibility(View.INVISIBLE);
            AccountManager accountManager = AccountManager.getInstance();
            // Registers again right before logging in, since other account screens also call
            // setAccountCallback and the result must reach this fragment.
            accountManager.setAccountCallback(this);
            accountManager.login(getAccountInfo().account, getAccountInfo().password);
        }
    }

    /**
     * Becoming visible again starts a fresh login attempt.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            startMultiAccountLogin();
        }
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        refreshAvatar();
        if (accountText != null) {
            AccountInfo accountInfo = getAccountInfo();
            accountText.setText(accountInfo.account);
        }

    }

    protected void setProgressVisibility(int visibility) {
        progressBar.setVisibility(visibility);

    }

    @Override
    protected String getFragmentName() {
        return "tag_account_loading";
    }

    /**
     * Sets the visibility of the host activity's Next button; does nothing when the fragment is
     * detached.
     */
    private void setLoadingState(int state) {
        if (getAccountActivity() != null) {
            getAccountActivity().setNextVisibility(state);
        }
    }

    /**
     * When Next is hidden (a login is running), returning true keeps the back press here. Once
     * Next is visible, the base class decides.
     */
    @Override
    protected boolean consumeBackPress() {
        if (getAccountActivity().getNextVisibility() == View.VISIBLE) {
            return super.consumeBackPress();
        } else {
            return true;
        }
    }

    /**
     * Casts the host to AccountActivity, so this fragment must be hosted by one.
     */
    @Override
    void onClickNext() {
        ((AccountActivity) getActivity()).applyWindowSettings();
    }

    /**
     * Success is acted on only while attached. It is posted with a 300 ms delay on the tracker's
     * handler. Code -1 shows the failure text and restores Next; any other code changes nothing
     * here.
     */
    @Override
    public void onLoginResult(int errCode) {
        if (errCode == 0 && getActivity() != null) {
            ForegroundActivityTracker.getInstance().getHandler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    enterMainActivity();
                    setProgressVisibility(View.INVISIBLE);
                }
            }, 300);

        } else if (errCode == -1) {
            showText(errorHintView, getLocalizedString(R.string.account_login_failed));
            setLoadingState(View.VISIBLE);
            errorHintView.setVisibility(View.VISIBLE);
            setProgressVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onLoginProgress(int percent) {

    }

    @Override
    public void onLoginError(int code) {
        // Code 110 has its own message. Codes 102, 14 and 11 switch to the password screen without
        // a hint here, passing this screen's name, which AccountInputPwdFragment.refreshHint maps
        // to its login-failed text. Other non-zero codes show the mapped login message, and 0 is
        // ignored.
        if (code == 110) {
            setProgressVisibility(View.INVISIBLE);
            setLoadingState(View.VISIBLE);
            errorHintView.setVisibility(View.VISIBLE);
            errorHintView.setText(R.string.account_login_failed_code_110);
        } else if (code == 102 || code == 14 || code == 11) {
            setLoadingState(View.VISIBLE);
            setProgressVisibility(View.INVISIBLE);
            if (accountHost != null) {
                accountHost.requestFragmentSwitch(getFragmentName(), "tag_account_input_pwd");
            }

        } else if (code != 0) { // login failed
            setProgressVisibility(View.INVISIBLE);
            setLoadingState(View.VISIBLE);
            errorHintView.setVisibility(View.VISIBLE);
            showText(errorHintView, AccountErrorMessages.getErrorMessage(AccountErrorMessages.CATEGORY_LOGIN, code));
        }
    }

}
