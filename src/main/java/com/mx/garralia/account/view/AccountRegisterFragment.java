/*
 * Runs the registration screen, which takes either a phone number with a calling code or an email
 * address, checks it locally and then asks AccountManager whether the account already exists. The
 * chosen mode is kept in the "register_type" preference and mirrored into the shared AccountInfo,
 * so bindViews, switchAccountType and onEnter agree on which field is live. The country code
 * starts from a locale default and can be replaced by AccountService's country lookup (onMessage)
 * or by CountryCodeDialog (onCountrySelected). Each of these calls onLeave, which copies the code
 * and typed account into AccountInfo. After repeated invalid input a local verify-code layout
 * appears and must be passed before the check runs, and its answer arrives in
 * onCheckAccountResult, which picks the next screen.
 */
package com.mx.garralia.account.view;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.account.AccountCallbacks;
import com.mx.garralia.account.AccountInfo;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.account.AccountService;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.BitmapUtils;
import com.mx.brisarex.utils.InputMethodUtils;
import com.mx.brisarex.utils.PreferenceUtils;
import com.mx.brisarex.utils.StringUtils;

public class AccountRegisterFragment extends AbstractAccountBaseFragment implements AccountCallbacks.AccountCheckCallback,
        AccountCallbacks.MessageListener, CountryCodeDialog.OnCountrySelectedListener {
    public static final String LOG_TAG = "AccountRegisterFragment";
    /**
     * Invalid submissions are counted per mode; the verify layout appears once a counter is above
     * this, so on the eleventh invalid attempt in that mode.
     */
    private static final int MAX_INPUT_COUNT = 10;
    private static final String KEY_INIT_FROM_TAG = "key_init_from_tag";
    private static final String KEY_IS_SHOW_BY_CLICK_NEXT = "key_is_show_by_click_next";
    private static final String KEY_COUNTRY_CODE = "key_country_code";
    /**
     * isValidInput demands exactly 11 digits under this code, and defaultCountryCode falls back to
     * it.
     */
    private static final String CHINA_MAINLAND_COUNTRY_CODE = "86";

    private TextView errorHint;
    private TextView countryCodeText;
    private EditText phoneEdit;
    private EditText emailEdit;
    private TextView exchangeText;
    private ViewGroup areaSelectLayout;
    private ViewGroup phoneLayout;
    private ViewGroup emailLayout;
    private ViewGroup exchangeLayout;
    private LocalVerifyCodeLayout verifyLayout;
    private ViewGroup editLayout;
    /**
     * One counter per mode, raised in submitRegister; onEnter resets both only when arriving from
     * a login screen, and they are not kept in the saved state.
     */
    private int phoneErrorCount = 0;
    private int emailErrorCount = 0;

    private String initFromTag;
    /**
     * Digits only, without the leading plus; bindViews shows it as "+" followed by the code.
     */
    private String countryCode;
    // account type: 2 = phone, 1 = email
    private int registerType = ACCOUNT_TYPE_MOBILE;

    private View gapView;

    /**
     * Set when shouldShowVerify turns the verify layout on and cleared by onEnter; while set,
     * onEnter leaves the verify layout's contents as they are instead of resetting them.
     */
    private boolean showByClickNext;

    public AccountRegisterFragment() {
    }

    /**
     * The from-tag goes into the arguments because refreshViewState and createContentView read it
     * from getArguments(), which also survives recreation.
     */
    public static AccountRegisterFragment newInstance(String fromTag) {
        AccountRegisterFragment fragment = new AccountRegisterFragment();

        Bundle bundle = new Bundle();
        bundle.putString(KEY_INIT_FROM_TAG, fromTag);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These restore what onSaveInstanceState wrote; when the activity is not on its first
        // launch, bindViews shows the countryCode restored here instead of computing a default.
        if (savedInstanceState != null) {
            initFromTag = savedInstanceState.getString(KEY_INIT_FROM_TAG);
            showByClickNext = savedInstanceState.getBoolean(KEY_IS_SHOW_BY_CLICK_NEXT);
            countryCode = savedInstanceState.getString(KEY_COUNTRY_CODE);
        }
    }

    @Override
    protected void refreshViewState() {
        viewState.title = "";
        viewState.nextButtonText = getLocalizedString(R.string.account_register_hint);
        viewState.qrLoginVisibility = View.GONE;
        viewState.bottomVisibility = View.INVISIBLE;
        viewState.qrLoginGravity = 5;
        viewState.guestLoginVisibility = View.INVISIBLE;
        viewState.signInVisibility = View.INVISIBLE;
        // getArguments() must be non-null, so the fragment has to be created through newInstance.
        initFromTag = getArguments().getString(KEY_INIT_FROM_TAG);
        viewState.toolbarVisibility = 0;
    }

    @Override
    protected ViewGroup createContentView(LayoutInflater inflater) {
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.account_phone_login_ex, null);
        initFromTag = getArguments().getString(KEY_INIT_FROM_TAG);
        bindViews(layout);
        // Makes this fragment the receiver of checkAccountExists results; onBeforeNext registers
        // it again so the listener points back here before a submit.
        AccountManager.getInstance().setCheckAccountListener(this);

        // The country lookup runs only on a fresh start in phone mode. Its result replaces the
        // locale default in onMessage.
        if (getAccountType() == ACCOUNT_TYPE_MOBILE && getAccountActivity().isFirstLaunch()) {
            AccountService.getInstance().setMessageListener(this);
            AccountService.getInstance().fetchCountryName();
        }

        dispatchActivityEvent();

        return layout;
    }

    @SuppressWarnings("ConstantConditions")
    private void bindViews(View layout) {
        phoneEdit = (EditText) layout.findViewById(R.id.account_phone);
        emailEdit = (EditText) layout.findViewById(R.id.account_email);
        bindEnterToNext(phoneEdit);
        bindEnterToNext(emailEdit);

        editLayout = (ViewGroup) layout.findViewById(R.id.edit_layout);
        bindTouchFocus(editLayout, phoneEdit);
        exchangeText = (TextView) layout.findViewById(R.id.account_exchange_text);
        gapView = layout.findViewById(R.id.gap_view);

        errorHint = (TextView) layout.findViewById(R.id.error_hint);

        countryCodeText = (TextView) layout.findViewById(R.id.country_code);
        // Only a first launch takes the locale default; otherwise the value restored in onCreate
        // is kept.
        if (getAccountActivity().isFirstLaunch()) {
            countryCode = defaultCountryCode();
        }
        countryCodeText.setText("+" + countryCode);
        areaSelectLayout = (ViewGroup) layout.findViewById(R.id.account_area_select_layout);
        // Opens the picker with the current code preselected, and the choice comes back through
        // onCountrySelected; the error hint is hidden so an old message does not stay beside the
        // new code.
        areaSelectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodUtils.hideSoftInput(v);
                CountryCodeDialog dialog = new CountryCodeDialog(getContext(), countryCode);
                dialog.setOnCountrySelectedListener(AccountRegisterFragment.this);
                dialog.show();
                if (errorHint != null) {
                    errorHint.setVisibility(View.INVISIBLE);
                }
            }
        });

        phoneLayout = (ViewGroup) layout.findViewById(R.id.edit_phone);
        emailLayout = (ViewGroup) layout.findViewById(R.id.edit_email);
        exchangeLayout = (ViewGroup) layout.findViewById(R.id.account_exchange_layout);
        exchangeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchAccountType();
            }
        });

        verifyLayout = (LocalVerifyCodeLayout) layout.findViewById(R.id.account_local_verify_layout);
        bindEnterToNext(verifyLayout.getVerifyEdit());

        bindErrorHide(phoneEdit, errorHint);
        bindErrorHide(emailEdit, errorHint);
        bindErrorHide(verifyLayout.getVerifyEdit(), errorHint);
        installLayoutListener();

        // Reads the last mode with 2 as default; only the email case changes the views here, and
        // any other value leaves the inflated layout and AccountInfo as they are.
        registerType = PreferenceUtils.getPreferences(getContext()).getInt("register_type", 2);
        if (registerType == ACCOUNT_TYPE_EMAIL) {
            emailLayout.setVisibility(View.VISIBLE);
            phoneLayout.setVisibility(View.GONE);
            emailEdit.requestFocus();
            InputMethodUtils.showSoftInput(emailEdit);
            exchangeText.setText(getLocalizedString(R.string.account_change_to_mobile));
            getAccountInfo().accountType = ACCOUNT_TYPE_EMAIL;
            getAccountInfo().account = emailEdit.getText().toString().trim();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_INIT_FROM_TAG, initFromTag);
        outState.putBoolean(KEY_IS_SHOW_BY_CLICK_NEXT, showByClickNext);
        outState.putString(KEY_COUNTRY_CODE, countryCode);
    }

    @Override
    protected void bindTouchFocus(View editLayout, final EditText edit) {
        if (editLayout == null || edit == null) {
            return;
        }
        editLayout.setOnTouchListener(new View.OnTouchListener() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                EditText inputEdit;
                if (getAccountInfo().accountType == ACCOUNT_TYPE_MOBILE) {
                    inputEdit = phoneEdit;
                } else {
                    inputEdit = emailEdit;
                }

                // Focus and keyboard are left alone when InputMethodUtils reports adjust-nothing.
                if (!InputMethodUtils.isSoftInputAdjustNothing(getActivity())) {
                    inputEdit.requestFocus();
                    InputMethodUtils.showSoftInput(inputEdit);
                }

                return true;
            }
        });
    }

    /**
     * On each layout pass, the phone field's left margin is set so the field is centred on the
     * screen less the horizontal margin, but never left of the gap view's right edge. For example,
     * with screen 1080, field 600, margin 48 and gap right 200, (1080-600)/2-48 = 192, so max
     * picks 200. requestLayout runs only when the margin changes, so the listener does not keep
     * triggering new layouts.
     */
    private void installLayoutListener() {
        phoneEdit.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int editRequiredWidth = phoneEdit.getWidth();
                int textMargin = (int) AppContext.getAppContext().getResources().getDimension(R.dimen.common_horizontal_margin);
                int gapPx = gapView.getRight();
                int actualMargin = Math.max((BitmapUtils.getScreenWidth(AppContext.getAppContext()) - editRequiredWidth) / 2
                        - textMargin, gapPx);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) phoneEdit.getLayoutParams();
                if (params.leftMargin != actualMargin) {
                    params.setMargins(actualMargin, 0, 0, 0);
                    phoneEdit.requestLayout();
                }
            }
        });
    }

    @Override
    protected String getFragmentName() {
        return "tag_account_register";
    }

    /**
     * Toggles between phone and email, moving focus and keyboard to the shown field and copying
     * its text into AccountInfo. The new mode is persisted so onEnter and bindViews pick it up.
     * The error hint, loading indicator and verify layout are then refreshed, because the verify
     * layout depends on the counter of the new mode.
     */
    public void switchAccountType() {
        StatsReporter.report("login_switch_account");
        if (getAccountInfo().accountType == ACCOUNT_TYPE_MOBILE) {
            emailLayout.setVisibility(View.VISIBLE);
            phoneLayout.setVisibility(View.GONE);
            emailEdit.requestFocus();
            InputMethodUtils.showSoftInput(emailEdit);
            exchangeText.setText(getLocalizedString(R.string.account_change_to_mobile));
            getAccountInfo().accountType = ACCOUNT_TYPE_EMAIL;
            registerType = ACCOUNT_TYPE_EMAIL;
            getAccountInfo().account = emailEdit.getText().toString().trim();
            StatsReporter.report("login_switch_to_email");
        } else {
            emailLayout.setVisibility(View.GONE);
            phoneLayout.setVisibility(View.VISIBLE);
            phoneEdit.requestFocus();
            InputMethodUtils.showSoftInput(phoneEdit);
            getAccountInfo().accountType = ACCOUNT_TYPE_MOBILE;
            registerType = ACCOUNT_TYPE_MOBILE;
            exchangeText.setText(getLocalizedString(R.string.account_change_to_email));
            getAccountInfo().account = phoneEdit.getText().toString().trim();
            StatsReporter.report("login_switch_to_phone");
        }

        PreferenceUtils.getPreferences(getContext()).edit().putInt("register_type", registerType).apply();
        if (errorHint != null) {
            errorHint.setVisibility(View.INVISIBLE);
        }
        showLoading(View.INVISIBLE);
        if (verifyLayout != null) {
            verifyLayout.setVisibility(shouldShowVerify() ? View.VISIBLE : View.GONE);
        }
        dispatchActivityEvent();
    }


    @Override
    void onClickNext() {
        StatsReporter.report("login_register");
        submitRegister();
    }

    /**
     * Phone check: the input must be non-empty and all digits, and under
     * CHINA_MAINLAND_COUNTRY_CODE exactly 11 digits long. For example, "1234567890" (10 digits)
     * fails under that code but passes under "1". It reads the code from AccountInfo, which
     * onLeave fills in.
     */
    protected boolean isValidInput(String input) {
        if (TextUtils.isEmpty(input) || !StringUtils.isDigits(input)) {
            return false;
        }

        if (CHINA_MAINLAND_COUNTRY_CODE.equalsIgnoreCase(getAccountInfo().countryCode) && input.length() != 11) {
            return false;
        }

        return true;
    }

    /**
     * Compares the current mode's counter with MAX_INPUT_COUNT; a true result also sets
     * showByClickNext so the next onEnter does not reset the layout.
     */
    private boolean shouldShowVerify() {
        boolean show;
        if (getAccountType() == ACCOUNT_TYPE_MOBILE) {
            show = phoneErrorCount > MAX_INPUT_COUNT;
        } else {
            show = emailErrorCount > MAX_INPUT_COUNT;
        }

        if (show) {
            showByClickNext = true;
        }

        return show;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * The loading indicator started by submitRegister is hidden in every case. With result 1, a
     * new account moves on to the verify-code screen for phone or the password screen for email,
     * and an existing one shows a hint. Any other result shows the message passed in.
     */
    @Override
    public void onCheckAccountResult(int result, boolean exist, String message) {
        showLoading(View.INVISIBLE);
        if (result == 1) {
            if (accountHost != null) {
                if (!exist) {
                    String nextFTag = getAccountType() == ACCOUNT_TYPE_MOBILE ? "tag_account_verify_code"
                            : "tag_reg_input_pwd";
                    accountHost.requestFragmentSwitch(getFragmentName(), nextFTag);
                } else {
                    showText(errorHint, getLocalizedString(R.string.account_has_existed_hint));
                }
            }
        } else {
            showText(errorHint, message);
        }
    }

    /**
     * Maps the name from fetchCountryName to a calling code, using the locale default when there
     * is no match, then calls onLeave so AccountInfo gets the code at once.
     */
    @Override
    public void onMessage(String countryName) {
        String code = lookupCountryCode(countryName);
        if (!TextUtils.isEmpty(code)) {
            countryCode = code;
        } else {
            countryCode = defaultCountryCode();
        }

        countryCodeText.setText("+" + countryCode);
        if (getAccountInfo() != null) {
            onLeave();
        }
    }

    /**
     * With language zh the code stays at CHINA_MAINLAND_COUNTRY_CODE unless AppConfig.country is
     * tw, which gives "886"; any other language gives "1".
     */
    private String defaultCountryCode() {
        String code = CHINA_MAINLAND_COUNTRY_CODE;
        if (AppConfig.getSystemLanguage().equalsIgnoreCase("zh")) {
            if (AppConfig.country.equalsIgnoreCase("tw")) {
                code = "886";
            }
        } else {
            code = "1";
        }
        return code;
    }

    /**
     * Copies the text of the field matching AccountInfo's type, plus countryCode, into AccountInfo
     * before the base class handles leaving; isValidInput and submitRegister read the code from
     * there.
     */
    @Override
    public void onLeave() {
        AccountInfo info = getAccountInfo();
        if (info != null) {
            if (info.accountType == ACCOUNT_TYPE_MOBILE) {
                info.account = phoneEdit.getText().toString().trim();
            } else {
                info.account = emailEdit.getText().toString().trim();
            }
            info.countryCode = countryCode;
        }
        super.onLeave();
    }

    /**
     * The verify layout is reset on entry unless shouldShowVerify has just shown it. Coming back
     * from either login screen while resumed clears both fields and both counters and hides the
     * verify layout. Last, if the persisted mode differs from registerType, one switchAccountType
     * call realigns them, since it toggles between the two modes.
     */
    @Override
    public void onEnter() {
        super.onEnter();
        if (verifyLayout != null && verifyLayout.getVisibility() == View.VISIBLE && !showByClickNext) {
            verifyLayout.reset();
        }
        showByClickNext = false;
        AccountInfo info = getAccountInfo();
        if (isResumed() && (TextUtils.equals(fromFragmentTag, "tag_multi_account_login") ||
                TextUtils.equals(fromFragmentTag, "tag_account_login"))
                && info != null) {
            if (phoneEdit != null) {
                phoneEdit.setText("");
            }
            if (emailEdit != null) {
                emailEdit.setText("");
            }
            emailErrorCount = 0;
            phoneErrorCount = 0;
            if (verifyLayout != null) {
                verifyLayout.setVisibility(View.GONE);
            }
        }
        int currentType = PreferenceUtils.getPreferences(getContext()).getInt("register_type", 2);
        if (registerType != currentType) {
            switchAccountType();
        }
    }

    @Override
    public void onBeforeNext() {
        super.onBeforeNext();
        AccountManager.getInstance().setCheckAccountListener(this);
    }

    /**
     * Each array entry is split on commas, and the first token is returned when the trimmed second
     * one equals the name, ignoring case. For example, entry "7,ab" with name "AB" gives "7". An
     * empty name or no match gives null.
     */
    private String lookupCountryCode(String countryName) {
        if (!TextUtils.isEmpty(countryName)) {
            Resources res = AppContext.getAppContext().getResources();
            String[] map = res.getStringArray(R.array.shortname_countrycode_map);
            for (String each : map) {
                String[] tokens = each.split(",");
                if (countryName.equalsIgnoreCase(tokens[1].trim())) {
                    return tokens[0].trim();
                }
            }
        }
        return null;
    }

    /**
     * The label and the stats event need a non-empty code, and the event fires only when the code
     * changed; countryCode is assigned either way and onLeave pushes it into AccountInfo.
     */
    @Override
    public void onCountrySelected(String countryName, String code) {
        if (countryCodeText != null && !TextUtils.isEmpty(code)) {
            if (!countryCode.equals(code)) {
                StatsReporter.report("login_switch_country");
            }
            countryCodeText.setText("+" + code);
        }

        countryCode = code;
        onLeave();
    }

    public EditText getEmailEdit() {
        return emailEdit;
    }

    public EditText getPhoneEdit() {
        return phoneEdit;
    }

    public void showError(String error) {
        showText(errorHint, error);
    }

    /**
     * The checks run in order. An empty field shows an empty hint. An invalid value raises that
     * mode's counter, may reveal the verify layout and shows an invalid hint. A visible verify
     * layout with a wrong code shows a verify error. Otherwise the account is stored in
     * AccountInfo, the existence check starts, and loading stays visible until
     * onCheckAccountResult.
     */
    @SuppressWarnings("ConstantConditions")
    private void submitRegister() {
        String account;
        if (getAccountType() == ACCOUNT_TYPE_MOBILE) {
            account = getPhoneEdit().getText().toString().trim();
        } else {
            account = getEmailEdit().getText().toString().trim();
        }
        int type = getAccountInfo().accountType;

        if (account.isEmpty()) {
            int hintId = type == ACCOUNT_TYPE_MOBILE ? R.string.phone_login_empty_number_not_allowed : R.string
                    .mail_login_empty_number_not_allowed;
            showError(getResources().getString(hintId));
        } else {
            boolean isValid = type == ACCOUNT_TYPE_MOBILE ? isValidInput(account) : StringUtils.isValidEmail(account);
            if (!isValid) {
                if (type == ACCOUNT_TYPE_MOBILE) phoneErrorCount++; else emailErrorCount++;
                if (verifyLayout != null) {
                    verifyLayout.setVisibility(shouldShowVerify() ? View.VISIBLE : View.GONE);
                }
                int hintId = type == ACCOUNT_TYPE_MOBILE ? R.string.phone_login_invalid_number
                        : R.string.mail_login_invalid_number;
                showError(getResources().getString(hintId));
            } else if (verifyLayout != null && verifyLayout.getVisibility() == View.VISIBLE
                    && !verifyLayout.isCodeCorrect()) {
                showError(getResources().getString(R.string.account_common_wrong_verify_code));
            } else {
                getAccountInfo().account = account;
                AccountManager.getInstance().checkAccountExists(account, getAccountInfo().countryCode,
                        getAccountType());
                showLoading(View.VISIBLE);
            }
        }
    }
}
