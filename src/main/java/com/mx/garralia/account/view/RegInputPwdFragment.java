/*
 * Registration screen where a new user enters a password twice. After local checks it sends the
 * registration through `AccountService`, then logs in with the credentials returned on success and
 * opens the main activity. A failed login switches to the password-input fragment instead. The
 * fragment registers itself as the register listener when its view is built and as the account
 * callback just before logging in.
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
import com.mx.garralia.account.AccountErrorMessages;
import com.mx.garralia.account.AccountInfo;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.account.AccountService;
import com.mx.garralia.analytics.AppsFlyerManager;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.brisarex.utils.InputMethodUtils;

public class RegInputPwdFragment extends AbstractAccountBaseFragment implements AccountCallbacks.AccountCallback,
        AccountCallbacks.RegisterListener {

    private TextView errorHintView;
    private EditText pwdOnceInput;
    private EditText pwdAgainInput;
    private View pwdOnceLayout;
    private View pwdAgainLayout;
    private TextView agreementHintView;
    private TextView accountView;

    /**
     * This tag is passed as the source fragment in `requestFragmentSwitch`.
     */
    @Override
    protected String getFragmentName() {
        return "tag_reg_input_pwd";
    }

    /**
     * Shows the toolbar, hides the bottom area and labels the next button with the
     * agree-and-continue text.
     */
    @Override
    protected void refreshViewState() {
        viewState.title = getLocalizedString(R.string.account_common_new_user_register);
        viewState.toolbarVisibility = View.VISIBLE;
        viewState.bottomVisibility = View.GONE;
        viewState.nextButtonText = getLocalizedString(R.string.account_next_maxthon_agree);
    }

    @Override
    protected ViewGroup createContentView(LayoutInflater inflater) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.account_reg_input_pwd_ex, null);
        initViews(rootView);
        return rootView;
    }

    private void initViews(View rootView) {
        // Holds the raw account until `onEnter` reformats it for mobile accounts.
        accountView = (TextView) rootView.findViewById(R.id.account);
        accountView.setText(getAccountInfo().account);
        pwdOnceInput = (EditText) rootView.findViewById(R.id.input_pwd_once);
        pwdAgainInput = (EditText) rootView.findViewById(R.id.input_pwd_again);
        bindEnterToNext(pwdOnceInput);
        bindEnterToNext(pwdAgainInput);
        pwdOnceLayout = rootView.findViewById(R.id.edit_layout_once);
        pwdAgainLayout = rootView.findViewById(R.id.edit_layout_again);
        bindTouchFocus(pwdOnceLayout, pwdOnceInput);
        bindTouchFocus(pwdAgainLayout, pwdAgainInput);

        errorHintView = (TextView) rootView.findViewById(R.id.error_hint);

        agreementHintView = (TextView) rootView.findViewById(R.id.user_agreement_hint);
        agreementHintView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodUtils.hideSoftInput(v);
                AccountWebViewDialog dialog = new AccountWebViewDialog(getContext(),
                        R.id.user_agreement_id, false);
                dialog.show();
            }
        });

        // Registered when the view is built so that onRegisterSuccess and onRegisterResult are
        // delivered here.
        AccountService.getInstance().setRegisterListener(this);

        bindErrorHide(pwdOnceInput, errorHintView);
        bindErrorHide(pwdAgainInput, errorHintView);

        // Focus starts in the first password field.
        pwdOnceInput.requestFocus();
    }

    /**
     * Does nothing until validation passes. Any account type other than mobile is registered as
     * email. The password is read from the second field; after validation it equals the first. The
     * statistics are reported as soon as the request is sent, before its outcome is known.
     */
    @Override
    void onClickNext() {
        if (validatePasswords()) {
            showLoading(ProgressBar.VISIBLE);
            AccountInfo info = getAccountInfo();
            String pwd = pwdAgainInput.getText().toString().trim();
            String type;
            if (getAccountType() == ACCOUNT_TYPE_MOBILE) {
                type = "mobile";
            } else {
                type = "email";
            }
            AccountService.getInstance()
                    .registerAccount(info.account, pwd, type, info.countryCode, info.verifyCode);

            InputMethodUtils.hideSoftInput(pwdAgainInput);

            StatsReporter.report("login_finish_register");
            if (type.equals("email")) {
                StatsReporter.report("login_register_by_email");
            } else {
                StatsReporter.report("login_register_by_phone");
            }

        }
    }

    /**
     * Mobile accounts are shown with their country code, so code 44 and account 12345 display as
     * `+44 12345`. Both password fields are cleared on every entry.
     */
    @Override
    public void onEnter() {
        super.onEnter();
        AccountInfo info = getAccountInfo();
        String accountStr = info.account;
        if (info.accountType == ACCOUNT_TYPE_MOBILE) {
            accountStr = "+" + info.countryCode + " " + info.account;
        }
        accountView.setText(accountStr);
        if (pwdAgainInput != null) {
            pwdAgainInput.setText("");
        }
        if (pwdOnceInput != null) {
            pwdOnceInput.setText("");
        }
    }

    /**
     * The checks run in order: empty, mismatch, then `isValidPassword`, and only the first one
     * that fails sets the hint. Both values are trimmed first, so " abc" and "abc" count as equal.
     */
    private boolean validatePasswords() {
        boolean isValid = false;
        String pwdOnce = pwdOnceInput.getText().toString().trim();
        String pwdAgain = pwdAgainInput.getText().toString().trim();
        if (TextUtils.isEmpty(pwdOnce) || TextUtils.isEmpty(pwdAgain)) {
            showText(errorHintView, getLocalizedString(R.string
                    .account_common_empty_password_hint));
        } else if (!pwdOnce.equals(pwdAgain)) {
            showText(errorHintView, getLocalizedString(R.string
                    .account_common_password_different));
        } else if (!isValidPassword(pwdOnce)) {
            showText(errorHintView, getLocalizedString(R.string
                    .account_common_password_error_hint));
        } else {
            isValid = true;
        }

        return isValid;
    }

    /**
     * Only hides the loading indicator and, for a non-zero code, shows the register-category
     * error. Success continues in `onRegisterSuccess`.
     */
    @Override
    public void onRegisterResult(int result) {
        showLoading(ProgressBar.INVISIBLE);
        if (result != 0) {
            showText(errorHintView, AccountErrorMessages.getErrorMessage(AccountErrorMessages.CATEGORY_REGISTER, result));
        }
    }

    /**
     * `this` is set as the account callback before the login, so that the outcome arrives in
     * `onLoginResult` and `onLoginError`.
     */
    @Override
    public void onRegisterSuccess(String email, String pwd) {
        AccountManager.getInstance().setAccountCallback(this);
        AccountManager.getInstance().login(email, pwd);
    }

    /**
     * On a successful login the register-success event is tracked and the main activity opened.
     * Other results are ignored here.
     */
    @Override
    public void onLoginResult(int result) {
        if (result == 0) {
            AppsFlyerManager.getInstance().trackClick("appsflyer_tag_register_success");
            enterMainActivity();
        }
    }

    @Override
    public void onLoginProgress(int isLoggedIn) {

    }

    /**
     * Any non-zero login error moves on to the password-input fragment.
     */
    @Override
    public void onLoginError(int result) {
        if (result != 0) {
            accountHost.requestFragmentSwitch(getFragmentName(), "tag_account_input_pwd");
        }
    }
}
