/*
 * Shows a modal password prompt for the signed-in account and reports the outcome to an
 * OnDialogListener. Construction builds the views, fills in the avatar, name and hint list, and
 * registers the dialog as the account callback. Submitting first validates the inputs. It then
 * either compares the input with the cached password or starts a server login whose reply lands in
 * onLoginError, and both routes reach handleLoginSuccess or handleLoginFailure. A per-user boolean
 * preference remembers earlier wrong attempts so the verification-code row comes back on the next
 * opening, and a successful login records a SecurityInfo entry on a background worker.
 */
package com.mx.garralia.pwdmaster;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.account.AccountCallbacks;
import com.mx.garralia.account.AccountErrorMessages;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.account.view.LocalVerifyCodeLayout;
import com.mx.garralia.core.MxDialog;
import com.mx.garralia.pwdmaster.cardbase.view.PwdMxToolBar;
import com.mx.garralia.pwdmaster.securityinfo.SecurityInfo;
import com.mx.garralia.pwdmaster.securityinfo.SecurityInfoManager;
import com.mx.garralia.pwdmaster.securityinfo.SecurityInfoStore;
import com.mx.garralia.pwdmaster.securityinfo.SecurityInfoUtils;
import com.mx.garralia.syncutils.SyncManager;
import com.mx.garralia.tablet.TabletWindowHelper;
import com.mx.brisarex.reflect.ReflectUtils;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.BitmapUtils;
import com.mx.brisarex.utils.DateUtils;
import com.mx.brisarex.utils.InputMethodUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.utils.PreferenceUtils;
import com.mx.brisarex.worker.BackgroundExecutor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lock dialog that asks for the online user's password. It is also the account listener, so a
 * server login started in submitPassword reports back through onLoginError.
 */
public class PwdLockDialog extends MxDialog implements AccountCallbacks.AccountCallback {
    /**
     * Host callbacks: onLoginSuccess after an accepted password, onCancel from the toolbar
     * navigation arrow or the back key.
     */
    interface OnDialogListener {
        void onLoginSuccess();
        void onCancel();
    }
    private final String tag = "PwdLockDialog";

    private ImageView userAvatar;
    private TextView userNameView;
    private EditText passwordInput;
    private TextView errorToast;
    private Button enterButton;
    private LinearLayout rootLayout;
    private LocalVerifyCodeLayout verifyCodeLayout;
    private PwdMxToolBar toolbar;
    private OnDialogListener dialogListener;

    //hint相关
    private TextView hintText;
    private Button hintButton;
    /**
     * Turns the seconds-based timestamp of each SecurityInfo record back into its readable time
     * text.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Failures at or above this count show the verification code; failures beyond it also reset
     * the code.
     */
    private static final int WRONG_PASSWORD_COUNT_THRESHOLD = 2;
    /**
     * In-memory failure count for this dialog; refreshAccountInfo seeds it with 1 when the stored
     * flag is set, so a single further failure reaches the threshold.
     */
    private int wrongLoginCount = 0;
    /**
     * Appended to the online user's uid to form the preference key; the value stored under it is a
     * boolean, set once the threshold is reached and cleared on success.
     */
    private static final String WRONG_COUNT = "pwd_wrong_login_count";

    /**
     * Hint texts rebuilt by refreshAccountInfo from four string resources; hintIndex points at the
     * one on screen.
     */
    private List<String> hints = new ArrayList<>();
    private int hintIndex;

    public PwdLockDialog(@NonNull Context context) {
        super(context);
        setupDialog(context);
    }

    public PwdLockDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        setupDialog(context);
    }

    /**
     * Order matters: initViews must run before refreshAccountInfo, which writes into userAvatar,
     * userNameView and hintText looked up there. The context is cast to Activity to become the
     * owner, so any other Context throws ClassCastException; handleLoginFailure later reads
     * resources through that owner.
     */
    private void setupDialog(Context context) {
        // Must come before setContentView in initViews, because window features can't be requested
        // once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setOwnerActivity((Activity) context);
        initViews();
        refreshAccountInfo();
        if (AppConfig.getInstance().isTablet()) {
            TabletWindowHelper.applyDialogSize(getWindow());
        }
    }

    /**
     * Clears the list before adding, so a repeated call doesn't duplicate hints, and restarts at
     * the first hint.
     */
    private void refreshAccountInfo() {
        AccountErrorMessages.loadAvatar(userAvatar);
        userNameView.setText(AccountManager.getInstance().getOnlineUser().userName);
        wrongLoginCount = isWrongLoginFlagSet() ? 1 : 0;

        hints.clear();
        hints.add(getContext().getString(R.string.pwd_lock_hint_1));
        hints.add(getContext().getString(R.string.pwd_lock_hint_2));
        hints.add(getContext().getString(R.string.pwd_lock_hint_3));
        hints.add(getContext().getString(R.string.pwd_lock_hint_4));
        hintIndex = 0;
        hintText.setText(hints.get(hintIndex));
    }

    private void initViews() {
        setContentView(R.layout.password_enter_lock_layout);

        rootLayout = findViewById(R.id.root_layout);
        hideKeyboardOnRootClick();
        toolbar = findViewById(R.id.toolbar);
        setupToolbar();

        userAvatar = findViewById(R.id.user_avatar);
        userNameView = findViewById(R.id.pwd_user_name);
        // Gives initial focus to the name label rather than the password field.
        userNameView.requestFocus();
        passwordInput = findViewById(R.id.pwd_user_password);
        errorToast = findViewById(R.id.pwd_error_toast);
        enterButton = findViewById(R.id.pwd_enter);

        verifyCodeLayout = findViewById(R.id.account_local_verify_layout);

        //验证码输入框美化
        View verifyImgView = verifyCodeLayout.findViewById(R.id.local_verify_img);
        verifyImgView.setBackgroundColor(Color.rgb(255, 255, 255));
        EditText verifyEdit = verifyCodeLayout.findViewById(R.id.local_verify_edit);
        View verifyCode = verifyCodeLayout.findViewById(R.id.bottom_view);
        verifyCode.setBackgroundColor(AppContext.getColor(R.color.common_divider_bg));
        verifyEdit.setHintTextColor(AppContext.getColor(R.color.common_text_black_light));
        verifyEdit.setTextColor(AppContext.getColor(R.color.common_text_black_dark));
        // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the text is 16sp.
        verifyEdit.setTextSize(2, 16);
        //设置验证码输入框的光标样式
        ReflectUtils.forObject(verifyEdit).setField("mCursorDrawableRes", R.drawable.pwd_user_password_cursor_color);


        passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Pressing the keyboard's Done key submits exactly like the enter button.
        passwordInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        submitPassword();
                        // Returning false leaves the action unconsumed, so the platform's default
                        // Done handling still runs after the submit.
                        return false;
                    default:
                        break;
                }
                return false;
            }
        });
        // Typing in either the password field or the verification field clears a visible error.
        hideErrorOnInput(passwordInput, errorToast);
        hideErrorOnInput(verifyCodeLayout.getVerifyEdit(), errorToast);
        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPassword();
            }
        });

        // A failure flag stored in an earlier session brings the verification code back at once,
        // before any new wrong attempt.
        if (isWrongLoginFlagSet()) {
            showVerifyLayout();
        }

        hintText = rootLayout.findViewById(R.id.pwd_lock_hint_tv);
        hintButton = rootLayout.findViewById(R.id.pwd_lock_hint_btn);
        hintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNextHint();
                StatsReporter.report("pwdmaster_type_pwd_page_next_item");
            }
        });

        // Login results from login arrive in onLoginError.
        AccountManager.getInstance().setAccountCallback(this);
    }

    /**
     * Advances cyclically: with four hints, index 3 becomes 4 % 4 = 0. The empty check avoids a
     * modulo by zero.
     */
    private void showNextHint() {
        if (hints.size() == 0) {
            return;
        }
        hintIndex += 1;
        hintIndex = hintIndex % hints.size();
        hintText.setText(hints.get(hintIndex));
    }

    /**
     * Reads the per-user flag written by handleLoginFailure and cleared by handleLoginSuccess; a
     * missing key reads as false.
     */
    private boolean isWrongLoginFlagSet() {
        return PreferenceUtils.getPreferences(AppContext.getAppContext())
                .getBoolean(AccountManager.getInstance().getOnlineUser().uid + WRONG_COUNT, false);
    }

    private void hideKeyboardOnRootClick() {
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodUtils.hideSoftInput(getWindow().getDecorView());
            }
        });
    }

    private void setupToolbar() {
        toolbar.setTitle(R.string.main_account_menu_password);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrow only informs the listener; whether the dialog closes is left to it.
                notifyCancel();
            }
        });

    }

    /**
     * Hides the error on any edit, since beforeTextChanged fires before each change, and on any
     * focus gain or loss. A null field or label attaches nothing. setOnFocusChangeListener
     * replaces any focus listener the field already had.
     */
    protected void hideErrorOnInput(final EditText target, final TextView error) {
        if (target != null && error != null) {
            target.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    error.setVisibility(View.INVISIBLE);

                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            target.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    error.setVisibility(View.INVISIBLE);

                }
            });

        }
    }

    /**
     * Does nothing for a null label or an empty message, so an error line is never replaced by
     * blank text.
     */
    protected void showError(TextView error, String errorMsg) {
        if (error != null && !TextUtils.isEmpty(errorMsg)) {
            if (error.getVisibility() != View.VISIBLE) {
                error.setVisibility(View.VISIBLE);
            }
            error.setText(errorMsg);
        }
    }

    /**
     * Checks in order and stops at the first problem: an empty password is reported before a wrong
     * code, and the code is checked only while its row is visible. Returns true only when both
     * checks pass.
     */
    private boolean validateInputs() {
        boolean cancheckLogin = false;
        if (TextUtils.isEmpty(passwordInput.getText().toString())) {
            showError(errorToast, getContext().getResources().getString(R.string.pwd_master_lock_no_pwd));
        } else if (verifyCodeLayout.getVisibility() == View.VISIBLE
                && !verifyCodeLayout.isCodeCorrect()) {
            showError(errorToast,
                    getContext().getResources().getString(R.string.account_common_wrong_verify_code));
        } else {
            cancheckLogin = true;
        }
        return cancheckLogin;
    }

    public void setDialogListener(OnDialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    @Override
    public void onLoginProgress(int res) {

    }

    @Override
    public void onLoginResult(int status) {

    }

    /**
     * A zero resource id is treated as success. Any other value counts as a wrong password, so
     * server failures feed the same counter and preference flag as the local check.
     */
    @Override
    public void onLoginError(int resId) {
        if (resId == 0) {
            handleLoginSuccess();
        } else {
            handleLoginFailure();
        }
    }

    /**
     * Clears the field, starts the background security record and clears the stored failure flag
     * before telling the host. Unlike notifyCancel, it calls dialogListener without a null check,
     * so setDialogListener must run before any login can succeed.
     */
    private void handleLoginSuccess() {
        InputMethodUtils.hideSoftInput(passwordInput);
        passwordInput.setText("");
        reportSecurityInfo();
        StatsReporter.report("pwd_master_login_success");

        //成功后，重置sp里的错误次数字段
        PreferenceUtils.putBoolean(getContext(),
                AccountManager.getInstance().getOnlineUser().uid + WRONG_COUNT, false);
        dialogListener.onLoginSuccess();
    }

    /**
     * With a cached password, the check is local and the result is immediate. Without one, the
     * password goes to the server and the result comes later through onLoginError.
     */
    private void submitPassword() {
        Logger.logDebug(tag, userNameView.isInTouchMode() + "");
        // Nothing further happens while validation shows an error.
        if (validateInputs()) {
            // A non-empty cached password selects the local comparison; isPasswordCorrect depends
            // on this check because it calls equals on that password.
            if (!TextUtils.isEmpty(AccountManager.getInstance().getOnlineUser().password)) {
                if (isPasswordCorrect(passwordInput.getText().toString())) {
                    handleLoginSuccess();
                } else {
                    handleLoginFailure();
                }
            } else {
                // No result is handled here; the server's reply arrives later through
                // onLoginError.
                String account = AccountManager.getInstance().getOnlineUser().account;
                AccountManager.getInstance().login(account, passwordInput.getText().toString());
            }
        }
    }

    /**
     * Trace with no stored flag: the first failure makes the count 1 (no code), the second makes
     * it 2 (code shown, flag stored), the third makes it 3 and also resets the code. When the
     * dialog opens with the flag set, the count starts at 1 and the code is already shown, so
     * resets begin at the second failure of that session.
     */
    private void handleLoginFailure() {
        Logger.logDebug(tag, "输入密码错误");
        StatsReporter.report("pwd_master_login_error");
        wrongLoginCount++;

        //若错误密码输入次数达到阈值2
        if (isAttemptLimitReached()) {
            showVerifyLayout();
            PreferenceUtils.putBoolean(getContext(),
                    AccountManager.getInstance().getOnlineUser().uid + WRONG_COUNT, true);
        }

        //如果验证码显示了，则每次密码输入错误就会重新刷新验证码
        if (wrongLoginCount > WRONG_PASSWORD_COUNT_THRESHOLD) {
            verifyCodeLayout.reset();
        }

        // Reads the string through the owner activity set in setupDialog.
        showError(errorToast, getOwnerActivity().getResources().getString(R.string.password_lock_error_toast));
    }

    /**
     * Builds and stores the record on a background worker, off the UI thread. The timestamp is cut
     * to whole seconds and multiplied back for formatting: 12345678 ms becomes 12345 s and is
     * formatted from 12345000 ms. The record is saved before the sync flag is set and sync starts.
     */
    private void reportSecurityInfo() {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                SecurityInfo info = new SecurityInfo();
                info.deviceId = BitmapUtils.randomUuid();
                info.timestamp = DateUtils.getCurrentTime() / 1000;
                info.timeText = dateFormat.format(new Date(info.timestamp * 1000));
                info.source = "mxa";
                info.accountId = getAccountId();
                info.extraInfo = getExtraInfo();
                // getExtraInfo never returns null, so this is false exactly when the extra value
                // is empty or the feature is off.
                info.hasExtra = !TextUtils.isEmpty(info.extraInfo);
                info.extraData = "extra_data_for_add_flag";
                SecurityInfoStore.getInstance().save(info, true);
                SecurityInfoManager.setSyncNeeded(true);
                SecurityInfoManager.sync();
            }
        });
    }

    /**
     * Returns the extra value only when SecurityInfoUtils reports it enabled, otherwise an empty
     * string.
     */
    @NonNull
    private String getExtraInfo() {
        String extra;
        if (SecurityInfoUtils.isEnabled(getContext())) {
            extra = SecurityInfoUtils.getExtraValue();
        } else {
            extra = "";
        }
        return extra;
    }

    @NonNull
    private String getAccountId() {
        // The version name from AppConfig becomes the record's accountId.
        return AppConfig.getInstance().getVersionName();
    }

    /**
     * True from the second failure onward, since the threshold is 2.
     */
    private boolean isAttemptLimitReached() {
        return wrongLoginCount >= WRONG_PASSWORD_COUNT_THRESHOLD;
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * Besides hiding, asks SyncManager to run the same three syncers the main fragment starts on
     * pull-to-refresh.
     */
    @Override
    public void hide() {
        super.hide();
        SyncManager.getInstance().syncNow("auto_fill_syncer");
        SyncManager.getInstance().syncNow("account_info_syncer");
        SyncManager.getInstance().syncNow("private_info_syncer");
    }

    /**
     * Exact, case-sensitive comparison; only called after submitPassword has checked that the
     * cached password is non-empty.
     */
    private boolean isPasswordCorrect(String inputPassword) {
        String realPassword = AccountManager.getInstance().getOnlineUser().password;
        return realPassword.equals(inputPassword);
    }

    /**
     * Reveals the code row only when it is GONE; a row that is already visible is left as it is.
     */
    private void showVerifyLayout() {
        if (verifyCodeLayout.getVisibility() == View.GONE) {
            verifyCodeLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Back is consumed and turned into notifyCancel, so the default back handling never dismisses
     * the dialog; any other key goes to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handle = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                handle = true;
                notifyCancel();
                break;
            default:
                break;
        }
        if (!handle) {
            handle = super.onKeyDown(keyCode, event);
        }
        return handle;
    }


    /**
     * With no listener set, cancel does nothing and the dialog stays open.
     */
    private void notifyCancel() {
        if (dialogListener != null) {
            dialogListener.onCancel();
        }
    }
}
