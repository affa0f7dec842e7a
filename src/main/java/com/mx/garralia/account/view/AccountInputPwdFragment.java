/*
 * Shows the password step of login and runs the login itself. The chosen account comes from the
 * shared AccountInfo and is displayed; mobile accounts are shown with a "+country code" prefix,
 * and the avatar of the matching stored user is loaded. On Next, the trimmed password is checked,
 * plus the local verify code if it is visible, before AccountManager.login is called with this
 * fragment registered as callback. Each failed login raises wrongPasswordCount; from the second
 * failure on, the verify code is shown, or renewed if it is already shown. onEnter clears both
 * inputs, and onLeave writes the trimmed password back into AccountInfo.
 */
package com.mx.garralia.account.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.garralia.ImageLoader;
import com.mx.garralia.R;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.account.AccountCallbacks;
import com.mx.garralia.account.AccountErrorMessages;
import com.mx.garralia.account.AccountInfo;
import com.mx.garralia.account.AccountManager;
import com.mx.brisarex.utils.InputMethodUtils;

/**
 * 输入密码界面，同时承载登录功能
 */
public class AccountInputPwdFragment extends AbstractAccountBaseFragment implements AccountCallbacks.AccountCallback {
    private static final String TAG = "AccountInputPwdFragment";
    /**
     * Argument key for the tag of the screen that opened this one. It is also written back in
     * onSaveInstanceState.
     */
    private static final String KEY_INIT_FROM_TAG = "key_init_from_tag";

    private static final int SHORTEST_PASSWORD_LENGTH = 6;
    /**
     * The verify code appears at this many failures. First failure: count 1, no code. Second
     * failure: count 2 >= 2, code shown. Third failure: the code is renewed.
     */
    private static final int WRONG_PASSWORD_COUNT_THRESHOLD = 2;

    private EditText passwordEdit;
    private TextView accountText;
    private TextView retakePasswordText;
    private TextView errorHintView;
    private ImageView avatarView;
    private View editLayout;
    private LocalVerifyCodeLayout verifyCodeLayout;
    /**
     * Filled from the arguments in refreshViewState, then overwritten in initViews with the base
     * class's fromFragmentTag.
     */
    private String initFromTag;
    /**
     * Incremented by both onLoginResult (-1) and onLoginError (non-zero), so either kind of
     * failure counts toward the threshold.
     */
    private int wrongPasswordCount = 0;
    private View rootView;

    /**
     * A null tag leaves the toolbar invisible; see refreshViewState.
     */
    public static AccountInputPwdFragment newInstance(String initFromTag) {
        AccountInputPwdFragment f = new AccountInputPwdFragment();
        Bundle args = new Bundle();
        args.putString(KEY_INIT_FROM_TAG, initFromTag);
        f.setArguments(args);

        return f;
    }

    @Override
    protected void refreshViewState() {
        viewState.title = "";
        viewState.nextButtonText = getLocalizedString(R.string.account_next_login);
        viewState.guestHintVisibility = View.GONE;
        final Bundle args = getArguments();
        initFromTag = args.getString(KEY_INIT_FROM_TAG);
        // The toolbar is visible only when a source tag was passed in the arguments.
        if (initFromTag != null) {
            viewState.toolbarVisibility = View.VISIBLE;
        } else {
            viewState.toolbarVisibility = View.INVISIBLE;
        }
    }

    @Override
    protected ViewGroup createContentView(LayoutInflater inflater) {
        // Inflated without a parent; the root is kept so refreshAvatar can find the avatar view
        // later.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.account_input_pwd_ex, null);
        rootView = root;
        initViews(root);
        return root;
    }

    private void initViews(View v) {
        initFromTag = this.fromFragmentTag;

        accountText = (TextView) v.findViewById(R.id.account);
        AccountInfo info = getAccountInfo();
        // Throws immediately if there is no AccountInfo, because the account label cannot be built
        // without one.
        if (info == null) {
            throw new NullPointerException("AccountInputPwdFragment initView failure, getAccountInfo() return NULL.");
        }
        String account = info.account;
        // Example: countryCode "1" and account "5551234" are displayed as "+1 5551234". Other
        // account types are shown unchanged.
        if (info.accountType == ACCOUNT_TYPE_MOBILE) {
            account = "+" + info.countryCode + " " + info.account;
        }
        accountText.setText(account);
        verifyCodeLayout = (LocalVerifyCodeLayout) v.findViewById(R.id.account_local_verify_layout);
        bindEnterToNext(verifyCodeLayout.getVerifyEdit());

        passwordEdit = (EditText) v.findViewById(R.id.edit);
        bindEnterToNext(passwordEdit);
        editLayout = v.findViewById(R.id.edit_layout);
        bindTouchFocus(editLayout, passwordEdit);

        errorHintView = (TextView) v.findViewById(R.id.error_hint);
        bindErrorHide(passwordEdit, errorHintView);
        bindErrorHide(verifyCodeLayout.getVerifyEdit(), errorHintView);
        if (TextUtils.isEmpty(initFromTag)) {
            showText(errorHintView, getLocalizedString(R.string.account_common_long_time_without_login));
        }

        retakePasswordText = (TextView) v.findViewById(R.id.retake_password);
        // The forgot-password link records a stat and asks the host to switch to the verify-code
        // screen. It does nothing if accountHost is null.
        retakePasswordText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                StatsReporter.report("login_forget_password");
                if (accountHost != null) {
                    accountHost.requestFragmentSwitch(getFragmentName(), "tag_account_verify_code");
                }
            }
        });
        refreshAvatar();
        refreshHint();
        // Registers this fragment for login callbacks, so the result of login in
        // onClickNext arrives in onLoginResult or onLoginError.
        AccountManager.getInstance().setAccountCallback(this);
    }

    private boolean hasTooManyWrongAttempts() {
        return this.wrongPasswordCount >= WRONG_PASSWORD_COUNT_THRESHOLD;
    }

    /**
     * The avatar view is looked up only once and then cached. The image comes from the stored user
     * whose account matches, falling back to the default drawable. Nothing changes when
     * AccountInfo is null.
     */
    private void refreshAvatar() {
        if (avatarView == null) {
            avatarView = (ImageView) rootView.findViewById(R.id.account_avatar);
        }
        AccountInfo info = getAccountInfo();
        if (info != null) {
            AccountInfo accountBean = AccountManager.getInstance().findUserByAccount(info.account);
            if (accountBean != null) {
                ImageLoader.getInstance().displayImageWithPlaceholder(accountBean.getAvatarUrl(), avatarView, getResources().getDrawable(R.drawable.account_default_user_avator));
            } else {
                avatarView.setImageResource(R.drawable.account_default_user_avator);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_INIT_FROM_TAG, initFromTag);
    }

    /**
     * The hint depends on the source screen: coming from the loading screen shows the login-failed
     * text, coming from multi-account login shows the long-time-without-login text, and any other
     * or empty tag hides the hint (4 is View.INVISIBLE).
     */
    private void refreshHint() {
        if (!TextUtils.isEmpty(fromFragmentTag)) {
            if (fromFragmentTag.equals("tag_account_loading")) {
                showText(errorHintView, getLocalizedString(R.string.account_common_login_fail_hint));
            } else if (fromFragmentTag.equals("tag_multi_account_login")) {
                showText(errorHintView, getLocalizedString(R.string.account_common_long_time_without_login));
            } else {
                errorHintView.setVisibility(4);
            }

        } else {
            errorHintView.setVisibility(4);
        }
    }

    @Override
    protected String getFragmentName() {
        return "tag_account_input_pwd";
    }

    @Override
    void onClickNext() {
        StatsReporter.report("login_click_login");
        if (validateInput()) {
            AccountInfo accountInfo = getAccountInfo();
            // The password is trimmed, so leading and trailing spaces are never sent to
            // login.
            String pwd = passwordEdit.getText().toString().trim();
            showLoading(View.VISIBLE);
            if (accountInfo == null) {
                throw new NullPointerException("AccountInputPwdFragment login failure, getAccountInfo() return NULL.");
            }
            AccountManager.getInstance().setAccountCallback(this);
            AccountManager.getInstance().login(accountInfo.account, pwd);
            InputMethodUtils.hideSoftInput(passwordEdit);
        }
    }

    @Override
    public void onLeave() {
        if (passwordEdit != null) {
            AccountInfo info = getAccountInfo();
            info.password = passwordEdit.getText().toString().trim();
        }
        super.onLeave();
    }

    /**
     * 重写父类的onEnter，这里清空了编辑框中的内容
     */
    @Override
    public void onEnter() {
        super.onEnter();
        // The account label and avatar are rebuilt here because the account may have changed since
        // the view was created. Both inputs are cleared and the hint is recomputed.
        AccountInfo accountInfo = getAccountInfo();
        String account = "";
        if (accountInfo == null) {
            throw new NullPointerException("AccountInputPwdFragment initView failure, getAccountInfo() return NULL.");
        }
        account = accountInfo.account;
        if (accountInfo.accountType == ACCOUNT_TYPE_MOBILE) {
            account = "+" + accountInfo.countryCode + " " + accountInfo.account;
        }
        accountText.setText(account);
        refreshAvatar();
        passwordEdit.setText("");
        verifyCodeLayout.getVerifyEdit().setText("");
        refreshHint();
    }

    /**
     * The checks run in order and only the first failure is shown. Example: "abc12" is non-empty
     * but has length 5 < 6, so the length hint appears; "  abcdef  " trims to 6 characters and
     * passes. The verify code is checked only while its layout is VISIBLE.
     */
    private boolean validateInput() {
        boolean result = false;
        String pwd = passwordEdit.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showText(errorHintView, getLocalizedString(R.string.account_common_empty_password_hint));
        } else if (pwd.length() < SHORTEST_PASSWORD_LENGTH) {
            showText(errorHintView, getLocalizedString(R.string.account_common_input_password_hint));
        } else if (verifyCodeLayout.getVisibility() != View.VISIBLE || verifyCodeLayout.isCodeCorrect()) {
            result = true;
        } else {
            showText(errorHintView, getLocalizedString(R.string.account_common_wrong_verify_code));
        }
        return result;
    }

    /**
     * Code 0 enters the main activity. Code -1 counts as a wrong attempt and shows the generic
     * failure text. Any other code only hides the loading indicator.
     */
    @Override
    public void onLoginResult(int errCode) {
        showLoading(View.INVISIBLE);
        if (errCode == 0) {
            enterMainActivity();
        } else if (errCode == -1) {
            wrongPasswordCount++;
            if (hasTooManyWrongAttempts()) {
                toggleVerifyCode();
            }
            showText(errorHintView, getLocalizedString(R.string.account_login_failed));
        }
    }

    @Override
    public void onLoginProgress(int percent) {

    }

    /**
     * Code 0 is ignored here, so the loading indicator stays as it is. A non-zero code counts as a
     * wrong attempt, and the text comes from AccountErrorMessages for the login category.
     */
    @Override
    public void onLoginError(int code) {
        if (code != 0) {
            showLoading(View.INVISIBLE);
            wrongPasswordCount++;
            if (hasTooManyWrongAttempts()) {
                toggleVerifyCode();
            }
            showText(errorHintView, AccountErrorMessages.getErrorMessage(AccountErrorMessages.CATEGORY_LOGIN, code));
        }
    }

    /**
     * A GONE layout becomes visible; a layout that is VISIBLE or INVISIBLE gets a new code
     * instead.
     */
    private void toggleVerifyCode() {
        if (verifyCodeLayout.getVisibility() == View.GONE) {
            verifyCodeLayout.setVisibility(View.VISIBLE);
        } else {
            verifyCodeLayout.changeCode();

        }
    }

}
