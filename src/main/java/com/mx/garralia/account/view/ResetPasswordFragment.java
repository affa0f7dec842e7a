/*
 * Screen where the user sets a new password after verification. After local checks the change is
 * sent by email or by phone, according to the account type. On a 0 result from `onResetResult` or
 * `onVerifyResult`, the password is stored in the account info and a login starts. Login progress
 * above 0x20 opens the main activity, and a login error switches to the password-input fragment
 * with a toast.
 */
package com.mx.garralia.account.view;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountCallbacks;
import com.mx.garralia.account.AccountInfo;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.account.AccountService;
import com.mx.garralia.widget.ToastManager;
import com.mx.brisarex.utils.InputMethodUtils;

public class ResetPasswordFragment extends AbstractAccountBaseFragment implements AccountCallbacks.AccountCallback,
        AccountCallbacks.ResetListener, AccountCallbacks.VerifyListener {

    private EditText pwdInput;
    private EditText pwdAgainInput;
    private TextView errorHintView;
    private View pwdLayout;
    private View pwdAgainLayout;

    /**
     * This tag is passed as the source fragment in `requestFragmentSwitch`.
     */
    @Override
    protected String getFragmentName() {
        return "tag_reset_password";
    }

    /**
     * Shows the toolbar, hides the bottom area and labels the next button "next".
     */
    @Override
    protected void refreshViewState() {
        viewState.title = getLocalizedString(R.string.account_common_retake_password);
        viewState.toolbarVisibility = View.VISIBLE;
        viewState.bottomVisibility = View.GONE;
        viewState.nextButtonText = getLocalizedString(R.string.account_next_next);
    }

    @Override
    protected ViewGroup createContentView(LayoutInflater inflater) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.account_reset_pwd_ex, null);
        initViews(rootView);
        return rootView;
    }

    private void initViews(View rootView) {
        pwdInput = (EditText) rootView.findViewById(R.id.edit);
        pwdAgainInput = (EditText) rootView.findViewById(R.id.edit_again);
        pwdLayout = rootView.findViewById(R.id.edit_layout);
        pwdAgainLayout = rootView.findViewById(R.id.edit_again_layout);
        bindTouchFocus(pwdLayout, pwdInput);
        bindTouchFocus(pwdAgainLayout, pwdAgainInput);
        bindEnterToNext(pwdInput);
        bindEnterToNext(pwdAgainInput);

        errorHintView = (TextView) rootView.findViewById(R.id.error_hint);
        // Registers as both result and error listener with `AccountService` as soon as the view is
        // built.
        AccountService.getInstance().setResultListener(this);
        AccountService.getInstance().setErrorListener(this);

        bindErrorHide(pwdAgainInput, errorHintView);
        bindErrorHide(pwdInput, errorHintView);
    }

    /**
     * Uses the trimmed second field, which equals the first after validation. The email or phone
     * request is chosen by account type, and the phone request also carries the country code.
     */
    @Override
    void onClickNext() {
        if (validatePasswords()) {
            String password = pwdAgainInput.getText().toString().trim();
            AccountInfo info = getAccountInfo();
            showLoading(ProgressBar.VISIBLE);

            if (getAccountType() == ACCOUNT_TYPE_EMAIL) {
                AccountService.getInstance().modifyPasswordByEmail(info.account, info.verifyCode, password);
            } else if (getAccountType() == ACCOUNT_TYPE_MOBILE) {
                AccountService.getInstance().modifyPasswordByPhone(info.account, info.verifyCode, password,
                        info.countryCode);
            }

            InputMethodUtils.hideSoftInput(pwdAgainInput);
        }
    }

    /**
     * Same order as registration: empty, mismatch, then `isValidPassword`, with only the first
     * failure shown.
     */
    private boolean validatePasswords() {
        boolean isValid = false;
        String pwd = pwdInput.getText().toString().trim();
        String pwdAgain = pwdAgainInput.getText().toString().trim();
        if (TextUtils.isEmpty(pwd) || TextUtils.isEmpty(pwdAgain)) {
            showText(errorHintView, getLocalizedString(R.string
                    .account_common_empty_password_hint));
        } else if (!pwd.equals(pwdAgain)) {
            showText(errorHintView, getLocalizedString(R.string
                    .account_common_password_different));
        } else if (!isValidPassword(pwd)) {
            showText(errorHintView, getLocalizedString(R.string
                    .account_common_password_error_hint));
        } else {
            isValid = true;
        }

        return isValid;
    }

    @Override
    public void onEnter() {
        super.onEnter();
    }

    @Override
    public void onLoginResult(int result) {
    }

    /**
     * Progress values above 0x20 count as a completed login: 0x21 opens the main activity, 0x20
     * does not. `onLoginResult` is left empty, so the outcome is handled only here and in
     * `onLoginError`.
     */
    @Override
    public void onLoginProgress(int flags) {
        if (flags > 0x20) {
            logDebug("login success, prepare to enter main activity");
            enterMainActivity();
        }
    }

    /**
     * On 0, the trimmed password is saved into the shared account info before logging in with it.
     * Any non-zero flag shows the network error.
     */
    @Override
    public void onVerifyResult(int flags) {
        showLoading(ProgressBar.INVISIBLE);
        if (flags == 0) {
            String password = pwdAgainInput.getText().toString().trim();
            AccountInfo info = getAccountInfo();
            info.password = password;
            // The callback is set before login so that onLoginProgress and onLoginError arrive
            // here.
            AccountManager.getInstance().setAccountCallback(this);
            AccountManager.getInstance().login(info.account, password);
        } else {
            showText(errorHintView,
                    getLocalizedString(R.string.account_common_network_error));
        }
    }

    /**
     * Logs in only when the result is 0 and the fragment still has a host. Anything else,
     * including a 0 result with no host, shows the network error text.
     */
    @Override
    public void onResetResult(int result) {
        showLoading(ProgressBar.INVISIBLE);
        if (result == 0 && this.accountHost != null) {
            String password = pwdAgainInput.getText().toString().trim();
            getAccountInfo().password = password;
            AccountManager.getInstance().setAccountCallback(this);
            AccountManager.getInstance().login(getAccountInfo().account, password);
        } else {
            showText(errorHintView,
                    getLocalizedString(R.string.account_common_network_error));
        }
    }

    /**
     * On any non-zero error, switches to the password-input fragment and shows a toast.
     */
    @Override
    public void onLoginError(int result) {
        if (result != 0) {
            accountHost.requestFragmentSwitch(getFragmentName(), "tag_account_input_pwd");
            ToastManager.getInstance().show("login failed");
        }
    }
}
