/*
 * Lets the online user confirm their identity with an SMS code. onCreate reads the online account,
 * and the view setup shows its masked number and registers the fragment as the AccountService
 * progress listener, which onDestroyView clears. Sending a code checks the network, asks
 * AccountService for a code and starts a 120-step countdown in CountdownHandler, whose Timer
 * thread posts each remaining value to the handler that relabels the send button. Submitting
 * checks the network and a non-empty code, disables the submit button and asks AccountService to
 * verify. Both replies arrive in onProgress, and a successful verification notifies
 * PwdMasterHelper and stores a per-user start time that depends on the seven-day toggle.
 */
package com.mx.garralia.pwdmaster;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountInfo;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.account.AccountCallbacks;
import com.mx.garralia.account.AccountService;
import com.mx.garralia.pwdmaster.cardbase.view.PwdMxToolBar;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.intent.BrowserNavigator;
import com.mx.brisarex.dataurl.NetworkUtils;
import com.mx.brisarex.utils.DateUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.utils.PreferenceUtils;
import com.mx.brisarex.utils.InputMethodUtils;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * SMS verification screen. It shows the masked phone number, sends a code and submits it. Both
 * requests report back through onProgress.
 */
public class PwdMasterSmsVerifyFragment extends PwdFragment implements View.OnClickListener, AccountCallbacks.ProgressListener {

    private String TAG = "PwdMasterSmsVerifyFragment";

    private PwdMxToolBar toolbar;
    private TextView numberText;
    private Button sendCodeButton;

    private EditText codeInput;
    private TextView sevenDayCheck;
    private TextView errorHint;
    private Button submitButton;

    private TextView helpText;

    /**
     * Created on the first send and dropped by resetSendButton, so a later send builds a fresh
     * one; while it exists, each send reuses it with the count reset.
     */
    private CountdownHandler countdownHandler;

    /**
     * Read once in onCreate; the view setup reads its phone number and country code without a null
     * check, so an online user must exist when the fragment is created.
     */
    private AccountInfo account;

    /**
     * Values of checkedStatus; only STATUS_CHECKED makes saveSendStartTime store the current time
     * instead of 0.
     */
    public static final int STATUS_UNCHECKED = 0;
    public static final int STATUS_CHECKED = 1;

    private int checkedStatus = STATUS_UNCHECKED;

    private View rootView = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        account = AccountManager.getInstance().getOnlineUser();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so layout attributes on the layout's root that depend on a
        // parent are not applied; the fragment framework attaches the returned view.
        rootView = inflater.inflate(R.layout.pwd_sms_verify, null);
        toolbar = (PwdMxToolBar) rootView.findViewById(R.id.toolbar);
        numberText = rootView.findViewById(R.id.pwd_sms_verify_number);
        sendCodeButton = rootView.findViewById(R.id.send_verify_code_btn);
        codeInput = rootView.findViewById(R.id.input_text);
        sevenDayCheck = rootView.findViewById(R.id.check_in_seven_day);
        errorHint = rootView.findViewById(R.id.pwd_error_hint);
        submitButton = rootView.findViewById(R.id.pwd_verify_completed);
        helpText = rootView.findViewById(R.id.help_text);

        initViews();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Results that arrive after the screen has closed are no longer delivered to it.
        AccountService.getInstance().setProgressListener(null);
        super.onDestroyView();
    }

    private void initViews() {
        // Registers this fragment so that fetch and verify results arrive in onProgress.
        AccountService.getInstance().setProgressListener(this);

        initToolbar();

        numberText.setText(maskPhoneNumber(account.phoneNumber));
        // Underlines the help text, which opens a help page in the browser when tapped.
        helpText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        helpText.setOnClickListener(this);
        sevenDayCheck.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        codeInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action submits; returning false leaves the action unconsumed, so
                // the editor's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitVerifyCode();
                }
                return false;
            }
        });
    }

    private void initToolbar() {
        toolbar.setTitle(R.string.pwd_password_sms_verify);
        toolbar.setmNavigationIcon(R.drawable.max_icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back navigation finishes the whole host activity rather than popping this
                // fragment.
                getActivity().finish();
            }
        });
    }

    /**
     * Only emptiness is checked: any non-empty text, spaces included, passes and is sent as typed.
     * An empty field shows the empty-code message and returns false.
     */
    private boolean checkInput() {
        boolean valid = true;
        String code = codeInput.getText().toString();

        if (TextUtils.isEmpty(code)) {
            valid = false;
            showError(errorHint, getContext().getString(R.string.account_common_empty_verify_code));
        }

        return valid;
    }

    /**
     * Writes only to errorHint and only for a non-empty message; any other view or an empty
     * message is ignored. It never hides the hint, and it also carries success text such as the
     * fetch-success message.
     */
    protected void showError(TextView hint, String message) {
        if (hint != null) {
            if (!TextUtils.isEmpty(message) && hint == errorHint) {
                if (hint.getVisibility() != View.VISIBLE) {
                    hint.setVisibility(View.VISIBLE);
                }
                hint.setText(message);
            }
        }
    }

    private void requestVerifyCode() {
        if (!NetworkUtils.isNetworkAvailable()) {
            showError(errorHint, getContext().getString(R.string.account_common_network_error));
            return;
        }
        // The request result arrives later in onProgress with code 0. The countdown below starts
        // without waiting for it.
        AccountService.getInstance().fetchVerifyCode(account.phoneNumber, account.countryCode, "security");

        // First send: 120 ticks 1000 ms apart. A repeat send resets the count to 120 and shows the
        // resend label before restarting, and startCountdown cancels any task still running.
        if (countdownHandler == null) {
            countdownHandler = new CountdownHandler(this, 120, 1000);
        } else {
            countdownHandler.setCountdown(120);
        }
        countdownHandler.startCountdown();
        InputMethodUtils.hideSoftInput(sendCodeButton);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_verify_code_btn:
                requestVerifyCode();
                break;

            case R.id.pwd_verify_completed:
                submitVerifyCode();
                break;

            case R.id.check_in_seven_day:
                toggleSevenDayCheck();
                break;

            case R.id.help_text:
                // The help address comes from a string resource and opens in the browser from this
                // activity.
                String helpUrl = getActivity().getApplicationContext().getString(R.string.mx5_pwd_sms_verify_help_url);
                BrowserNavigator.startBrowser(helpUrl, getActivity());
                break;
        }
    }

    private void submitVerifyCode() {
        if (!NetworkUtils.isNetworkAvailable()) {
            showError(errorHint, getContext().getString(R.string.account_common_network_error));
            return;
        }
        if (checkInput()) {
            // Stays disabled until onProgress re-enables it, which blocks duplicate submissions
            // while a request is pending.
            submitButton.setEnabled(false);
            // Read again after checkInput, so the value sent is the same non-empty text just
            // checked.
            String smsCode = codeInput.getText().toString();
            AccountService.getInstance().verifyMobileVCode(account.phoneNumber, smsCode, account.countryCode);
            InputMethodUtils.hideSoftInput(errorHint);
        }
    }

    /**
     * Flips checkedStatus and swaps the left drawable. setCompoundDrawables draws with the bounds
     * already set on the drawable, so each branch first sets them to the drawable's minimum size.
     */
    private void toggleSevenDayCheck() {
        if (checkedStatus == STATUS_CHECKED) {
            checkedStatus = STATUS_UNCHECKED;
            Drawable uncheckedDrawable = getContext().getResources().getDrawable(R.drawable.pwd_verify_unchecked);
            uncheckedDrawable.setBounds(0, 0, uncheckedDrawable.getMinimumWidth(), uncheckedDrawable.getMinimumHeight());
            sevenDayCheck.setCompoundDrawables(uncheckedDrawable, null, null, null);
        } else {
            checkedStatus = STATUS_CHECKED;
            Drawable uncheckedDrawable = getContext().getResources().getDrawable(R.drawable.pwd_verify_checked);
            uncheckedDrawable.setBounds(0, 0, uncheckedDrawable.getMinimumWidth(), uncheckedDrawable.getMinimumHeight());
            sevenDayCheck.setCompoundDrawables(uncheckedDrawable, null, null, null);
        }
    }

    /**
     * @param code    0 for fetching the code, 1 for verifying it
     * @param message result code of the request, 0 on success
     */
    @Override
    public void onProgress(int code, int message) {
        // Re-enabled on every reply, fetch replies included; only submitVerifyCode disables it.
        submitButton.setEnabled(true);

        // Fetch replies: 0 success, 1 and unknown codes a generic failure, 51 the daily-limit
        // message, 74 a domain switch and retry. Every outcome except 74 shows its text in
        // errorHint.
        if (code == 0) {
            String strMsg;
            if (message == 0) {
                strMsg = getContext().getString(R.string.account_fetch_mobile_vcode_success);

                showError(errorHint, strMsg);
            } else if (message == 1) {
                strMsg = getContext().getString(R.string.account_fetch_mobile_vcode_fail);

                showError(errorHint, strMsg);
            } else if (message == 51) {
                strMsg = getContext().getString(R.string.pwd_password_fetch_more_than_6_one_day);

                showError(errorHint, strMsg);
            } else if (message == 74) {
                // account belongs to another region: switch domain and request again
                Logger.logDebug(TAG, "switch domain for mobile fetch verify code: error_other_region");
                AccountService.getInstance().switchDomain();
                AccountManager.getInstance().switchDomain();
                // The retry resends the request and restarts the countdown at 120; each further 74
                // reply switches domain and retries again.
                requestVerifyCode();
            } else {
                strMsg = getContext().getString(R.string.account_fetch_mobile_vcode_fail);
                showError(errorHint, strMsg);
            }

            // After any failure other than 74 the countdown stops and the send button returns to
            // its idle label. On success the countdown keeps running; on 74 the retry has already
            // restarted it.
            if (message != 0 && message != 74) {
                resetSendButton();
            }
        } else if (code == 1) {
            String strMsg;
            // Verify replies: 0 saves the result and shows nothing, 60 the expired-code message,
            // anything else a generic failure.
            if (message == 0) {
                saveSendStartTime();
            } else if (message == 60) {
                // Strings here come from the application context held by BrowserSettings, not from
                // getContext() as in the fetch branch.
                strMsg = BrowserSettings.getInstance().getAppContext().getString(R.string.account_common_verify_code_expired);
                showError(errorHint, strMsg);
            } else {
                strMsg = BrowserSettings.getInstance().getAppContext().getString(R.string.account_verify_mobile_vcode_fail);
                showError(errorHint, strMsg);
            }
        }
    }

    /**
     * cancelCountdown only posts a -1 message; the handler later runs its end branch, which
     * cancels the timer task. Dropping the reference at once means the next send creates a new
     * handler, while the queued message keeps the old one alive until it runs.
     */
    private void resetSendButton() {
        if (sendCodeButton != null) {
            sendCodeButton.setText(getString(R.string.pwd_password_send_verification_code));
            sendCodeButton.setEnabled(true);
            if (countdownHandler != null) {
                countdownHandler.cancelCountdown();
                countdownHandler = null;
            }
        }
    }

    /**
     * Builds the prefix from account.countryCode, not from a parameter, so it only fits the
     * current account's number.
     */
    private String maskPhoneNumber(String phoneNumber) {
        // Characters at index 3 to 6 are masked, so the number needs at least 7 characters.
        // Example: "13812345678" with country code 86 gives "+86 138****5678".
        return "+" + account.countryCode + " " + phoneNumber.substring(0, 3) + "****"
                + phoneNumber.substring(7);
    }

    /**
     * Calls PwdMasterHelper first, then writes a key made of the user id plus a fixed suffix: with
     * user id 42 the key is "42password_sms_verify_start_time". The value is the current time when
     * the seven-day box is checked and 0 otherwise.
     */
    private void saveSendStartTime() {
        PwdMasterHelper.onSmsVerified(getActivity());
        if (checkedStatus == STATUS_CHECKED) {
            PreferenceUtils.putLong(getContext(), AccountManager.getInstance().getUserId() + "password_sms_verify_start_time", DateUtils.getCurrentTime());
        } else {
            PreferenceUtils.putLong(getContext(), AccountManager.getInstance().getUserId() + "password_sms_verify_start_time", 0L);
        }
    }

    /**
     * Drives the send-button countdown. A TimerTask on a Timer thread decrements countdown and
     * posts each value as msg.what; handleMessage applies it to the button on the looper of the
     * thread that built the handler. The fragment is held weakly so queued messages do not keep a
     * closed screen alive, and every message checks that it is still attached.
     */
    static class CountdownHandler extends Handler {

        private WeakReference<PwdMasterSmsVerifyFragment> fragmentRef;
        //button 可用前的倒计时时间
        int countdown = 0;
        /**
         * Milliseconds between ticks, used as the Timer period.
         */
        int interval = 0;
        private CountdownTask countdownTask;

        public CountdownHandler(PwdMasterSmsVerifyFragment fragment, int count,
                int stepInMillis) {
            fragmentRef = new WeakReference<>(fragment);
            this.countdown = count;
            this.interval = stepInMillis;
        }

        /**
         * Only called from requestVerifyCode while the fragment is on screen, so the weak
         * reference is read without a null check. The new count takes effect with the next tick.
         */
        public void setCountdown(int count) {
            countdown = count;
            final String content =
                    fragmentRef.get().getResources().getString(
                            R.string.password_master_resend);
            fragmentRef.get().sendCodeButton.setText(content);
        }

        public void startCountdown() {
            if (fragmentRef == null
                    || fragmentRef.get() == null
                    || fragmentRef.get().sendCodeButton == null) {
                return;
            }
            // The button stays disabled from here until the end branch of handleMessage.
            fragmentRef.get().sendCodeButton.setEnabled(false);
            fragmentRef.get().sendCodeButton.setBackgroundResource(R.drawable.account_send_verify_code_forbidden_bg);

            // A running task is cancelled first so two tasks never decrement the same count.
            if (countdownTask != null) {
                countdownTask.cancel();
                countdownTask = null;
            }

            countdownTask = new CountdownTask();
            // Delay 0 makes the first tick post the full count at once; each start uses a new
            // Timer.
            new Timer().schedule(countdownTask, 0, interval);
            lastValue = -1;
        }

        private int lastValue = -1;

        @Override
        public void handleMessage(Message msg) {
            // Ticks that arrive after the fragment was closed or detached are dropped.
            if (fragmentRef == null
                    || fragmentRef.get() == null
                    || !fragmentRef.get().isAdded()) {
                return;
            }

            // Example with 120: the first tick posts 120 and shows it, the 120th posts 1, and the
            // 121st posts 0, which takes the end branch below.
            if (msg.what > 0) {
                final String content =
                        fragmentRef.get().getResources().getString(
                                R.string.account_register_phone_verifycode_countdown,
                                msg.what);
                fragmentRef.get().sendCodeButton.setText(content);
                fragmentRef.get().sendCodeButton.setTextColor(fragmentRef.get().getResources().getColor(R.color.common_text_black_caption));
                fragmentRef.get().sendCodeButton.setBackgroundColor(fragmentRef.get().getResources().getColor(R.color.resend_background));
            } else {
                // 倒计时结束
                final String content =
                        fragmentRef.get().getResources().getString(
                                R.string.password_master_resend);
                fragmentRef.get().sendCodeButton.setEnabled(true);
                fragmentRef.get().sendCodeButton.setBackgroundColor(fragmentRef.get().getResources().getColor(R.color.common_text_blue));
                fragmentRef.get().sendCodeButton.setText(content);
                fragmentRef.get().sendCodeButton.setTextColor(fragmentRef.get().getResources().getColor(R.color.resend_background));

                // Cancelling the task stops further ticks; without it the count would keep falling
                // below zero and rerun this end branch every interval.
                if (countdownTask != null) {
                    countdownTask.cancel();
                    countdownTask = null;
                }
            }
        }

        /**
         * Posts -1 instead of touching views directly, so the end branch, and its cancelling of
         * the task, runs on the handler's thread.
         */
        public void cancelCountdown() {
            Message message = Message.obtain();
            message.what = -1;
            lastValue = -1;
            sendMessage(message);
        }

        class CountdownTask extends TimerTask {

            @Override
            public void run() {
                Message message = Message.obtain();
                // Post-decrement: posts the current value, then lowers it, so a count of 120 posts
                // 120 first. Runs on the Timer thread.
                message.what = countdown--;
                lastValue = countdown;
                sendMessage(message);
            }
        }

    }
}
