/*
 * Drives the verify-code step. createContentView wires the views and at once requests a code,
 * starting a 60-second countdown that keeps the send button disabled. Both the code request and
 * the check of the typed code go through AccountService, with this fragment as the progress
 * listener. Results come back to onProgress, which shows messages, retries a code request once
 * after a domain switch, or asks the host to move on. requestedFor remembers which country,
 * account and action the last code was sent for, so onEnter asks again only when one of these has
 * changed.
 */
package com.mx.garralia.account.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountCallbacks;
import com.mx.garralia.account.AccountErrorMessages;
import com.mx.garralia.account.AccountInfo;
import com.mx.garralia.account.AccountService;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.brisarex.utils.InputMethodUtils;

/**
 * Verify-code step of a phone registration ("register") and of a password reset ("recovery"):
 * a code is sent to the account, the user types it in, and once the service accepts it the
 * account info keeps it and the password step follows (registration password or new password).
 */
public class VerifyCodeFragment extends AbstractAccountBaseFragment implements AccountCallbacks.ProgressListener {

    private static final String KEY_ACTION = "key_action";
    private static final int COUNTDOWN_SECONDS = 60;

    /**
     * Defaults to registration when no argument supplies an action.
     */
    private String action = AccountService.FETCH_VCODE_ACTION_REGISTER;
    private TextView accountText;
    private EditText codeEdit;
    private TextView sendButton;
    private TextView errorHintView;
    /**
     * Uses the main looper, so each tick touches the views on the UI thread.
     */
    private final Handler countdownHandler = new Handler(Looper.getMainLooper());
    private int secondsLeft;
    /**
     * Allows only one domain switch per fragment instance, since nothing here resets it.
     */
    private boolean domainSwitched;
    /**
     * Key of the last code request, in the form country:account:action.
     */
    private String requestedFor;

    private final Runnable countdownTick = new Runnable() {
        @Override
        public void run() {
            // With no view to update, the tick stops without rescheduling itself.
            if (sendButton == null) {
                return;
            }
            // Each tick shows the remaining count and then decrements it. From 60 the button reads
            // 60 down to 1 over about 60 seconds, and the following tick re-enables it.
            if (secondsLeft > 0) {
                sendButton.setEnabled(false);
                sendButton.setText(String.format(
                        getLocalizedString(R.string.account_register_phone_verifycode_countdown), secondsLeft));
                secondsLeft--;
                countdownHandler.postDelayed(this, 1000);
            } else {
                // When the count reaches zero, the send text is restored and the button is enabled
                // again.
                stopCountdown();
            }
        }
    };

    public static VerifyCodeFragment newInstance(String action) {
        VerifyCodeFragment fragment = new VerifyCodeFragment();
        Bundle args = new Bundle();
        // Stored in the arguments so the action survives recreation; onCreate reads it back.
        args.putString(KEY_ACTION, action);
        fragment.setArguments(args);
        return fragment;
    }

    /** "register" or "recovery"; an existing screen is reused for the other flow. */
    public void setAction(String action) {
        this.action = action;
        // The arguments are updated too, so a recreated fragment keeps the new action. Without
        // arguments, only the field changes.
        if (getArguments() != null) {
            getArguments().putString(KEY_ACTION, action);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing or null action leaves the default in place.
        if (getArguments() != null && getArguments().getString(KEY_ACTION) != null) {
            action = getArguments().getString(KEY_ACTION);
        }
    }

    @Override
    protected String getFragmentName() {
        return TAG_VERIFY_CODE;
    }

    private boolean isRecovery() {
        return AccountService.FETCH_VCODE_ACTION_RECOVERY.equals(action);
    }

    @Override
    protected void refreshViewState() {
        viewState.title = getLocalizedString(isRecovery() ? R.string.account_common_retake_password
                : R.string.account_common_new_user_register);
        viewState.nextButtonText = getLocalizedString(R.string.account_next_next);
        viewState.toolbarVisibility = View.VISIBLE;
        viewState.bottomVisibility = View.GONE;
    }

    @Override
    protected ViewGroup createContentView(LayoutInflater inflater) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.account_verify_code_layout, null);
        accountText = (TextView) root.findViewById(R.id.account);
        codeEdit = (EditText) root.findViewById(R.id.verify_code_edit);
        sendButton = (TextView) root.findViewById(R.id.send_code_btn);
        errorHintView = (TextView) root.findViewById(R.id.error_hint);
        bindEnterToNext(codeEdit);
        bindTouchFocus(root.findViewById(R.id.edit_layout), codeEdit);
        bindErrorHide(codeEdit, errorHintView);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCode();
            }
        });
        showAccount();
        // A code is requested as soon as the view is built, so the first send needs no tap.
        requestCode();
        return root;
    }

    private void showAccount() {
        AccountInfo info = getAccountInfo();
        if (info != null && accountText != null) {
            accountText.setText(info.getDisplayAccount());
        }
    }

    private void requestCode() {
        AccountInfo info = getAccountInfo();
        if (info == null) {
            return;
        }
        // Recorded before the request, so onEnter can tell whether the account has changed since.
        requestedFor = requestKey(info);
        // Registered before each call, so the result of this request reaches onProgress.
        AccountService.getInstance().setProgressListener(this);
        AccountService.getInstance().fetchVerifyCode(info.account, info.countryCode, action);
        // The countdown starts at once, without waiting for the service's answer, and a failure
        // stops it in onProgress.
        secondsLeft = COUNTDOWN_SECONDS;
        // Removing pending ticks first keeps a single tick chain when a retry or a tap requests a
        // code again mid-countdown.
        countdownHandler.removeCallbacks(countdownTick);
        countdownHandler.post(countdownTick);
    }

    private String requestKey(AccountInfo info) {
        return info.countryCode + ":" + info.account + ":" + action;
    }

    private void stopCountdown() {
        countdownHandler.removeCallbacks(countdownTick);
        // Zeroed so that a tick that still runs stops at once.
        secondsLeft = 0;
        if (sendButton != null) {
            sendButton.setEnabled(true);
            sendButton.setText(getLocalizedString(R.string.account_send_verify_code));
        }
    }

    @Override
    void onClickNext() {
        AccountInfo info = getAccountInfo();
        // Surrounding spaces are trimmed away; empty input shows a hint and sends nothing.
        String code = codeEdit.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            showText(errorHintView, getLocalizedString(R.string.account_common_empty_verify_code));
            return;
        }
        // Checked after the empty-input hint, so the hint appears even without account info.
        if (info == null) {
            return;
        }
        // Stored before the answer arrives, so the code stays in the account info even if
        // verification fails.
        info.verifyCode = code;
        // onProgress hides the loading indicator again as its first step, whatever the result.
        showLoading(View.VISIBLE);
        AccountService.getInstance().setProgressListener(this);
        AccountService.getInstance().verifyMobileVCode(info.account, code, info.countryCode);
        InputMethodUtils.hideSoftInput(codeEdit);
        StatsReporter.report(isRecovery() ? "login_verify_code_recovery" : "login_verify_code_register");
    }

    @Override
    public void onProgress(int type, int resultCode) {
        // Hidden on every callback, including code-request results that never showed it.
        showLoading(View.INVISIBLE);
        if (type == AccountService.MOBILE_FETCH_VCODE) {
            if (resultCode == 0) {
                // Success keeps the countdown running, so the user must wait before resending.
                showText(errorHintView, getLocalizedString(R.string.account_fetch_mobile_vcode_success));
            } else if (resultCode == 74 && !domainSwitched) {
                // The account belongs to the other server family: ask there once.
                domainSwitched = true;
                // The countdown restarts from 60. If the other domain returns the same code,
                // domainSwitched prevents a second switch and the error branch runs instead.
                AccountService.getInstance().switchDomain();
                requestCode();
            } else {
                // Any other failure stops the countdown so the user can resend at once.
                stopCountdown();
                showText(errorHintView, AccountErrorMessages.getErrorMessage(AccountErrorMessages.CATEGORY_MOBILE, resultCode));
            }
        } else if (type == AccountService.MOBILE_VERIFY_CODE) {
            if (resultCode == 0) {
                if (accountHost != null) {
                    // Recovery goes to the new-password step, and registration goes to the
                    // registration password step.
                    accountHost.requestFragmentSwitch(getFragmentName(),
                            isRecovery() ? TAG_RESET_PASSWORD : TAG_REG_INPUT_PWD);
                }
            } else {
                // A rejected code leaves the countdown running.
                showText(errorHintView, AccountErrorMessages.getErrorMessage(AccountErrorMessages.CATEGORY_MOBILE, resultCode));
            }
        } else {
            // Results of any other type also stop the countdown and show the error message.
            stopCountdown();
            showText(errorHintView, AccountErrorMessages.getErrorMessage(AccountErrorMessages.CATEGORY_MOBILE, resultCode));
        }
    }

    @Override
    public void onEnter() {
        super.onEnter();
        showAccount();
        if (codeEdit != null) {
            // The previous code is cleared each time the screen is entered.
            codeEdit.setText("");
        }
        AccountInfo info = getAccountInfo();
        // A new code is requested only once the view exists and the country, account or action has
        // changed since the last request. Returning with the same values keeps the running
        // countdown.
        if (sendButton != null && info != null && !requestKey(info).equals(requestedFor)) {
            requestCode();
        }
    }

    @Override
    public void onDestroyView() {
        // Stops the tick chain together with the view; otherwise a queued tick would keep
        // reposting until the count reached zero.
        countdownHandler.removeCallbacks(countdownTick);
        super.onDestroyView();
    }
}
