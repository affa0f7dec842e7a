/*
 * First login step: the user enters a phone number or an email, and AccountManager is asked
 * whether that account exists. The phone/email mode is toggled by the exchange button and stored
 * under the "register_type" preference. onEnter switches modes again whenever that preference
 * differs from the current mode. The country code starts from a language-based default on first
 * launch. It can be replaced by the region lookup answer in onMessage, or by CountryCodeDialog;
 * once the user picks a country, later lookup answers are ignored. Each mode counts its non-empty
 * Next clicks; beyond 10, a local verify code is shown and must be correct. onLeave copies the
 * account text and country code into the shared AccountInfo.
 */
package com.mx.garralia.account.view;

import android.os.Build;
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

/**
 * 输入邮箱的界面
 */
public class AccountLoginFragment extends AbstractAccountBaseFragment implements AccountCallbacks.MessageListener,
        AccountCallbacks.AccountCheckCallback, CountryCodeDialog.OnCountrySelectedListener {
    public static final String LOG_TAG = "AccountLoginFragment";

    /**
     * The tag is read back from the arguments in refreshViewState and createContentView.
     */
    public static AccountLoginFragment newInstance(String tag) {
        AccountLoginFragment f = new AccountLoginFragment();
        Bundle args = new Bundle();
        args.putString(KEY_INIT_FROM_TAG, tag);
        f.setArguments(args);
        return f;
    }

    /**
     * 比较大陆号码的国家代码
     */
    private static final String CHINA_MAINLAND_COUNTRY_CODE = "86";
    private static final String KEY_INIT_FROM_TAG = "key_init_from_tag";
    private static final String KEY_IS_SHOW_BY_CLICK_NEXT = "key_is_show_by_click_next";
    private static final String KEY_COUNTRY_CODE = "key_country_code";
    /**
     * 输入次数超过此值时直接显示验证码
     */
    private static final int MAX_INPUT_COUNT = 10;
    /**
     * 国家码下拉菜单
     */
    private TextView countryCodeText;
    /**
     * 登录时出错
     */
    private TextView errorHintView;
    /**
     * 手机号码input
     */
    private EditText phoneEdit;
    /**
     * 电子邮箱input
     */
    private EditText emailEdit;
    /**
     * 切换成邮箱
     */
    private TextView exchangeText;
    /**
     * 选择地区按钮
     */
    private ViewGroup areaSelectLayout;
    /**
     * 电话号码&&邮箱
     */
    private ViewGroup phoneLayout;
    private ViewGroup emailLayout;
    /**
     * 输入区域&&切换按钮
     */
    private ViewGroup editLayout;
    private ViewGroup exchangeLayout;

    private LocalVerifyCodeLayout verifyCodeLayout;
    /**
     * 源Fragment的Tag
     */
    private String initFromTag;
    /**
     * 点击过下一步按钮，显示验证码
     */
    private boolean showByClickNext;
    /**
     * 手机号码输入次数
     */
    private int clickCount = 0;
    /**
     * 邮箱号码输入次数
     */
    private int emailClickCount = 0;
    /**
     * 国家码，如中国中国大陆是86，中国台湾是886
     */
    private String countryCode;
    private View gapView;
    /**
     * 手机号输入框首次调整前的宽度和左边，未测量时为-1
     */
    private int phoneBaseWidth = -1;
    /**
     * Left edge measured together with phoneBaseWidth; used as the starting position when widening
     * the phone input.
     */
    private int phoneBaseLeft;
    /**
     * Mirrors the "register_type" preference; onEnter compares the two to resync the mode.
     */
    private int registerType = ACCOUNT_TYPE_MOBILE;
    /**
     * Cleared in onCountrySelected, so a manual choice is not overwritten by a later region lookup
     * answer.
     */
    private boolean countryUpdateEnabled = true;

    /**
     * Restores the source tag, the Next-shown-code flag and the country code saved in
     * onSaveInstanceState.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            initFromTag = savedInstanceState.getString(KEY_INIT_FROM_TAG);
            showByClickNext = savedInstanceState.getBoolean(KEY_IS_SHOW_BY_CLICK_NEXT);
            countryCode = savedInstanceState.getString(KEY_COUNTRY_CODE);
        }

    }

    @Override
    protected void refreshViewState() {
        viewState.title = "";
        viewState.nextButtonText = getLocalizedString(R.string.account_next_step_hint);
        viewState.guestHintVisibility = View.GONE;
        viewState.bottomVisibility = View.VISIBLE;
        viewState.qrLoginGravity = 5;
        viewState.signInVisibility = View.VISIBLE;
        viewState.qrLoginVisibility = View.VISIBLE;

        final Bundle args = getArguments();
        initFromTag = args.getString(KEY_INIT_FROM_TAG);
        // The toolbar is visible only when opened from multi-account login; the comparison ignores
        // case.
        if (!"tag_multi_account_login".equalsIgnoreCase(initFromTag)) {
            viewState.toolbarVisibility = View.INVISIBLE;
        } else {
            viewState.toolbarVisibility = View.VISIBLE;
        }
    }

    @Override
    protected ViewGroup createContentView(LayoutInflater inflater) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.account_phone_login_ex, null);
        final Bundle args = getArguments();
        initFromTag = args.getString(KEY_INIT_FROM_TAG);

        initViews(v);
        // Registered after initViews; onBeforeNext registers again before each Next.
        AccountManager.getInstance().setCheckAccountListener(this);

        // The region lookup runs only in phone mode on first launch. Its answer arrives in
        // onMessage.
        if (getAccountType() == ACCOUNT_TYPE_MOBILE && getAccountActivity().isFirstLaunch()) {
            AccountService.getInstance().setMessageListener(this);
            AccountService.getInstance().fetchCountryName();
        }

        dispatchActivityEvent();

        return v;
    }

    private void initViews(View v) {
        phoneEdit = (EditText) v.findViewById(R.id.account_phone);
        emailEdit = (EditText) v.findViewById(R.id.account_email);
        bindEnterToNext(phoneEdit);
        bindEnterToNext(emailEdit);

        editLayout = (ViewGroup) v.findViewById(R.id.edit_layout);
        bindTouchFocus(editLayout, phoneEdit);

        exchangeText = (TextView) v.findViewById(R.id.account_exchange_text);
        gapView = v.findViewById(R.id.gap_view);

        errorHintView = (TextView) v.findViewById(R.id.error_hint);

        countryCodeText = (TextView) v.findViewById(R.id.country_code);
        // Only the first launch uses the language default; otherwise the value restored in
        // onCreate is shown.
        if (getAccountActivity().isFirstLaunch()) {
            countryCode = defaultCountryCode();
        }

        countryCodeText.setText("+" + this.countryCode);
        areaSelectLayout = (ViewGroup) v.findViewById(R.id.account_area_select_layout);
        // Hides the keyboard, opens the dialog with the current code preselected, and clears the
        // error hint. The chosen code returns in onCountrySelected.
        areaSelectLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                InputMethodUtils.hideSoftInput(view);

                CountryCodeDialog dialog = new CountryCodeDialog(getContext(), countryCode);
                dialog.setOnCountrySelectedListener(AccountLoginFragment.this);
                dialog.show();

                if (errorHintView != null) {
                    errorHintView.setVisibility(View.INVISIBLE);
                }
            }
        });

        phoneLayout = (ViewGroup) v.findViewById(R.id.edit_phone);
        emailLayout = (ViewGroup) v.findViewById(R.id.edit_email);
        exchangeLayout = (ViewGroup) v.findViewById(R.id.account_exchange_layout);
        exchangeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switchAccountType();
            }
        });

        verifyCodeLayout = (LocalVerifyCodeLayout) v.findViewById(R.id.account_local_verify_layout);
        bindEnterToNext(verifyCodeLayout.getVerifyEdit());

        bindErrorHide(phoneEdit, errorHintView);
        bindErrorHide(emailEdit, errorHintView);
        bindErrorHide(verifyCodeLayout.getVerifyEdit(), errorHintView);

        adjustPhoneInputWidth();

        // Only email needs work here; for any other stored value, the layout's initial phone mode
        // is kept. Email mode also seeds AccountInfo with the email field's current text.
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

    /**
     * Ignores et and focuses the input that matches the current account type. The keyboard is
     * opened only if it is not already shown. Returning true consumes the touch.
     */
    @Override
    protected void bindTouchFocus(View layout, final EditText et) {
        if (layout != null && et != null) {
            layout.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent ev) {
                    EditText targetEdit = et;
                    if (getAccountInfo().accountType == ACCOUNT_TYPE_MOBILE) {
                        targetEdit = phoneEdit;
                    } else {
                        targetEdit = emailEdit;
                    }
                    if (!InputMethodUtils.isSoftInputShown(getActivity())) {
                        targetEdit.requestFocus();
                        InputMethodUtils.showSoftInput(targetEdit);
                    }

                    return true;
                }
            });
        }
    }

    /**
     * 根据屏幕宽度重新设置手机号输入框的左边距和宽度，左边距不小于gapView的右边
     */
    private void adjustPhoneInputWidth() {
        phoneEdit.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (phoneBaseWidth < 0 && phoneEdit.getWidth() > 0) {
                    phoneBaseWidth = phoneEdit.getWidth();
                    phoneBaseLeft = phoneEdit.getLeft();
                }
                int inputWidth = phoneBaseWidth > 0 ? phoneBaseWidth : phoneEdit.getWidth();
                int margin = (int) AppContext.getAppContext().getResources().getDimension(R.dimen.common_horizontal_margin);
                int gapRight = gapView.getRight();
                // Worked example: screen width 1080, inputWidth 600, margin 40, gapRight 200 gives
                // newLeft = max((1080 - 600) / 2 - 40, 200) = max(200, 200) = 200. If startLeft is
                // 260, rightSpace = max((260 - 200) * 2, 0) = 120, so the width becomes 720.
                int newLeft = Math.max((BitmapUtils.getScreenWidth(AppContext.getAppContext()) - inputWidth) / 2 - margin, gapRight);

                ((RelativeLayout.LayoutParams) phoneEdit.getLayoutParams()).setMargins(newLeft, 0, 0, 0);

                // startLeft is the position measured before the first adjustment, before the new
                // margin applies. The input is widened by twice the distance its left edge sat right of
                // gapView, or not at all if it sat left of it.
                int startLeft = phoneBaseWidth > 0 ? phoneBaseLeft : phoneEdit.getLeft();
                int rightSpace = Math.max((startLeft - gapRight) * 2, 0);
                phoneEdit.setWidth(inputWidth + rightSpace);

                // removeGlobalOnLayoutListener is the method name before API 16. The listener
                // removes itself after one pass; switchAccountType registers it again.
                if (Build.VERSION.SDK_INT < 16) {
                    phoneEdit.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    phoneEdit.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Detaches this fragment from the region lookup and resets phoneBaseWidth, so a recreated
        // view is measured again.
        AccountService.getInstance().setMessageListener(null);
        phoneBaseWidth = -1;
        super.onDestroyView();
    }

    @Override
    protected String getFragmentName() {
        return "tag_account_login";
    }

    /**
     * 切换邮箱和手机输入模式
     */
    public void switchAccountType() {

        StatsReporter.report("login_switch_account");

        // Toggles the mode. The now-visible field gets focus and the keyboard, and
        // AccountInfo.account is seeded with that field's text. Switching to phone runs the width
        // adjustment again.
        if (getAccountInfo().accountType == ACCOUNT_TYPE_MOBILE) {
            // 手机转到邮箱输入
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
            adjustPhoneInputWidth();
            StatsReporter.report("login_switch_to_phone");
        }

        // Persists the new mode so initViews and onEnter restore it.
        PreferenceUtils.getPreferences(getContext()).edit().putInt("register_type", registerType).apply();
        if (errorHintView != null) {
            errorHintView.setVisibility(View.INVISIBLE);
        }

        showLoading(View.INVISIBLE);
        if (verifyCodeLayout != null) {
            // Each mode has its own counter. Example: 11 phone clicks and 3 email clicks show the
            // code in phone mode and hide it after switching to email.
            verifyCodeLayout.setVisibility(shouldShowVerifyCode() ? View.VISIBLE : View.GONE);
        }
        dispatchActivityEvent();
    }

    @Override
    void onClickNext() {
        // Any non-empty input raises the current mode's counter before validation, so invalid
        // entries also count toward the threshold of 10.
        String newAccountString = "";
        if (getAccountType() == ACCOUNT_TYPE_MOBILE) {
            newAccountString = phoneEdit.getText().toString().trim();
        } else {
            newAccountString = emailEdit.getText().toString().trim();
        }
        if (!TextUtils.isEmpty(newAccountString)) {
            if (getAccountType() == ACCOUNT_TYPE_MOBILE) clickCount++; else emailClickCount++;
        }

        int accountType = getAccountInfo().accountType;
        boolean isTypeOfPhoneNumber = (accountType == ACCOUNT_TYPE_MOBILE);
        if (TextUtils.isEmpty(newAccountString)) {
            showText(errorHintView, getLocalizedString(isTypeOfPhoneNumber ? R.string.phone_login_empty_number_not_allowed : R.string.mail_login_empty_number_not_allowed));
        } else if (isTypeOfPhoneNumber && !isValidAccountNumber(newAccountString) || !isTypeOfPhoneNumber && !StringUtils.isValidEmail(newAccountString)) {
            showText(errorHintView, getLocalizedString(isTypeOfPhoneNumber ? R.string.phone_login_invalid_number : R.string.mail_login_invalid_number));
        } else {
            if (verifyCodeLayout != null && verifyCodeLayout.getVisibility() == View.VISIBLE) {
                if (!verifyCodeLayout.isCodeCorrect()) {
                    showText(errorHintView, getLocalizedString(R.string.account_common_wrong_verify_code));
                    return;
                }
            }

            // When the threshold is first passed, the code is shown and this click stops. The next
            // click must then pass the isCodeCorrect check above.
            if (verifyCodeLayout != null && verifyCodeLayout.getVisibility() == View.GONE) {
                boolean flag = shouldShowVerifyCode();
                verifyCodeLayout.setVisibility(flag ? View.VISIBLE : View.GONE);
                if (flag)
                    return;
            }

            StatsReporter.report("login_check_next");
            // The answer arrives in onCheckAccountResult; the loading indicator stays until then.
            AccountManager.getInstance().checkAccountExists(newAccountString, getAccountInfo().countryCode, getAccountType());
            showLoading(View.VISIBLE);
            InputMethodUtils.hideSoftInput(errorHintView);
        }
    }

    /**
     * Must be non-empty and pass StringUtils.isDigits. For country code "86", exactly 11
     * characters are also required. Example: a 10-digit number fails with "86" and passes with
     * "1".
     */
    protected boolean isValidAccountNumber(String number) {
        boolean validNumber = false;
        if (!TextUtils.isEmpty(number)) {
            if (StringUtils.isDigits(number)) {
                validNumber = true;
                if (CHINA_MAINLAND_COUNTRY_CODE.equalsIgnoreCase(getAccountInfo().countryCode)) {
                    validNumber = (number.length() == 11);
                }
            }
        }

        return validNumber;
    }

    /**
     * The check is strictly greater than 10, so the 11th counted click triggers it. It also sets
     * showByClickNext, so the next onEnter will not reset the code.
     */
    private boolean shouldShowVerifyCode() {
        boolean needShowVerifyCode = false;
        if (getAccountType() == ACCOUNT_TYPE_MOBILE) {
            if (clickCount > MAX_INPUT_COUNT) {
                needShowVerifyCode = true;
            }
        } else if (emailClickCount > MAX_INPUT_COUNT) {
            needShowVerifyCode = true;
        }

        if (needShowVerifyCode) {
            showByClickNext = true;
        }
        return needShowVerifyCode;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * Only errCode 1 counts as a finished check. An existing account moves to the password screen;
     * a missing one shows a hint for phone or email, and neither happens if accountHost is null.
     * Any other errCode shows errStr as given.
     */
    @Override
    public void onCheckAccountResult(int errCode, boolean isExist, String errStr) {
        showLoading(View.INVISIBLE);
        if (errCode == 1) {
            if (accountHost != null) {
                if (isExist) {
                    accountHost.requestFragmentSwitch(getFragmentName(), "tag_account_input_pwd");
                } else {
                    int id = (getAccountType() == ACCOUNT_TYPE_MOBILE) ? R.string.account_number_not_exist_hint : R.string.account_email_not_exist_hint;
                    showText(errorHintView, getLocalizedString(id));
                }
            }
        } else {
            showText(errorHintView, errStr);
        }
    }

    /**
     * Ignored after a manual country choice. The lookup answer is matched against the region
     * column; if there is no match, the default code is used. onLeave then copies the code into
     * AccountInfo.
     */
    @Override
    public void onMessage(String countryName) {
        if (!countryUpdateEnabled)
            return;

        String findCountryCode = findCountryCodeByRegion(countryName);
        if (!TextUtils.isEmpty(findCountryCode)) {
            countryCode = findCountryCode;
        } else {
            countryCode = defaultCountryCode();
        }

        countryCodeText.setText("+" + countryCode);

        if (getAccountInfo() != null) {
            onLeave();
        }
    }

    /**
     * Language "zh" gives "886" when AppConfig.country is "tw" (ignoring case), and "86"
     * otherwise. Every other language gives "1".
     */
    private String defaultCountryCode() {
        String code;
        if (AppConfig.getSystemLanguage().equalsIgnoreCase("zh")) {
            code = AppConfig.country.equalsIgnoreCase("tw") ? "886" : "86";
        } else {
            code = "1";
        }

        return code;
    }

    @Override
    public void onLeave() {
        // Throws if AccountInfo is missing. Otherwise it stores the trimmed text of the field for
        // the current type, plus this screen's country code.
        AccountInfo info = getAccountInfo();
        if (info == null) {
            throw new IllegalArgumentException(getFragmentName() + " + updateAccountData, accountInfo is null");
        }

        if (info.accountType == ACCOUNT_TYPE_MOBILE) {
            info.account = phoneEdit.getText().toString().trim();
        } else {
            info.account = emailEdit.getText().toString().trim();
        }

        info.countryCode = this.countryCode;

        super.onLeave();
    }

    @Override
    public void onEnter() {
        super.onEnter();

        // A verify code that is still showing gets reset unless it was just shown by a Next click;
        // the flag is cleared either way.
        if (verifyCodeLayout != null && verifyCodeLayout.getVisibility() == View.VISIBLE && !showByClickNext) {
            verifyCodeLayout.reset();
        }
        showByClickNext = false;

        AccountInfo i = getAccountInfo();
        // When resumed after coming from multi-account login, both inputs, both counters and the
        // verify code are cleared.
        if (isResumed() && TextUtils.equals(fromFragmentTag, "tag_multi_account_login") && i != null) {
            if (phoneEdit != null) {
                phoneEdit.setText("");
            }

            if (emailEdit != null) {
                emailEdit.setText("");
            }

            emailClickCount = 0;
            clickCount = 0;
            if (verifyCodeLayout != null) {
                verifyCodeLayout.setVisibility(View.GONE);
            }
        }

        // If another screen changed the stored mode, this screen switches to match it.
        int rt = PreferenceUtils.getPreferences(getContext()).getInt("register_type", 2);
        if (registerType != rt) {
            switchAccountType();
        }
    }

    @Override
    public void onBeforeNext() {
        super.onBeforeNext();
        // Registers again so the check result reaches this fragment.
        AccountManager.getInstance().setCheckAccountListener(this);
    }

    /**
     * Each array item is "<code>,<region>". The first region matching case-insensitively returns
     * its code. An empty name or no match returns null, and every item needs at least two
     * comma-separated parts.
     */
    private String findCountryCodeByRegion(String countryName) {
        String countryCode = null;
        if (!TextUtils.isEmpty(countryName)) {
            String[] countryArrays = AppContext.getAppContext().getResources().getStringArray(R.array.shortname_countrycode_map);
            for (String item : countryArrays) {
                String[] itemArrays = item.split(",");
                String region = itemArrays[1].trim();
                if (countryName.equalsIgnoreCase(region)) {
                    countryCode = itemArrays[0].trim();
                    break;
                }
            }
        }

        return countryCode;
    }

    @Override
    public void onCountrySelected(String shortName, String countryCode) {
        // An empty code leaves the label unchanged. The stat is reported only when the code
        // actually changes, which needs the current countryCode to be non-null.
        if (countryCodeText != null && !TextUtils.isEmpty(countryCode)) {
            countryUpdateEnabled = false;
            if (!this.countryCode.equals(countryCode)) {
                StatsReporter.report("login_switch_country");
            }
            countryCodeText.setText("+" + countryCode);
        }
        // Assigned even when empty or when the view is gone. onLeave then copies it into
        // AccountInfo.
        this.countryCode = countryCode;
        onLeave();
    }
}
