/*
 * Base for the pages shown inside AccountActivity's container: each subclass builds its content
 * view, names itself with one of the tag constants and reacts to Next. onCreateView links the
 * fragment to its host and marks the instance retained. The activity then reads getViewState to
 * lay out its shared toolbar and bottom bar, and calls onEnter, onLeave, onBeforeNext and
 * onClickNext as pages switch. Helpers reach back into the activity for the shared AccountInfo,
 * the progress wheel and the Next button, and do nothing when the fragment is not attached to an
 * AccountActivity. fromFragmentTag records which page led here and survives recreation through the
 * saved state bundle.
 */
package com.mx.garralia.account.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.account.AccountInfo;
import com.mx.garralia.account.AccountHost;
import com.mx.garralia.core.BaseFragment;
import com.mx.brisarex.utils.InputMethodUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.utils.AppContext;

abstract class AbstractAccountBaseFragment extends BaseFragment {
    private static final String KEY_FROM_FRAGMENT_TAG = "key_from_fragment_tag";

    private static final String LOG_CAT = "AbstractAccountBaseFragment";
    private static final String TAG = "AbstractAccountBaseFragment";

    /**
     * One instance is reused on every getViewState call, so subclasses update its fields in
     * refreshViewState rather than replacing it.
     */
    protected ViewState viewState = new ViewState();

    // Account host in AccountActivity
    protected AccountHost accountHost;
    /**
     * Tag of the page this one was opened from; the activity sets it on each forward switch or
     * back step, and it is saved in onSaveInstanceState and read back in onCreate.
     */
    protected String fromFragmentTag = null;

    public AbstractAccountBaseFragment() {
        super();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            fromFragmentTag =
                savedInstanceState.getString(KEY_FROM_FRAGMENT_TAG);
        }
    }

    protected abstract ViewGroup createContentView(LayoutInflater inflater);

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // The host is attached here rather than in onAttach, and cleared again in onDestroy.
        if (getActivity() instanceof AccountHost) {
            setHost((AccountHost)getActivity());
        }

        ViewGroup contentView = createContentView(inflater);
        // Subclasses must return a view; a null one fails here at once rather than leaving an
        // empty page in the container.
        if(contentView == null) {
            throw new IllegalStateException("main content can not be null");
        }

        contentView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Retained so the instance and its fields outlive a configuration change of the activity.
        setRetainInstance(true);

        return contentView;
    }

    public static final int ACCOUNT_TYPE_AUTO = 0;
    public static final int ACCOUNT_TYPE_EMAIL = 1;
    public static final int ACCOUNT_TYPE_MOBILE = 2;

    public static final String TAG_ACCOUNT_LOGIN = "tag_account_login";
    public static final String TAG_ACCOUNT_REGISTER = "tag_account_register";
    public static final String TAG_ACCOUNT_INPUT_PWD = "tag_account_input_pwd";
    public static final String TAG_ACCOUNT_LOADING = "tag_account_loading";
    public static final String TAG_ACCOUNT_GUSET = "tag_account_guest";
    public static final String TAG_MULTI_ACCOUNT_LOGIN = "tag_multi_account_login";
    public static final String TAG_VERIFY_CODE = "tag_account_verify_code";
    public static final String TAG_RESET_PASSWORD = "tag_reset_password";
    public static final String TAG_REG_INPUT_PWD = "tag_reg_input_pwd";

    /**
     * Returns the tag under which this fragment is shown.
     */
    protected abstract String getFragmentName();
    /**
     * Called right after onLeave, both by the activity's Next button and by the IME action bound
     * in bindEnterToNext.
     */
    abstract void onClickNext();

    protected int getAccountType() {
        AccountInfo ai = this.getAccountInfo();
        // Gives -1 when there is no AccountInfo, for example while detached or before the
        // activity's idle startup step has created it.
        return ai != null ? ai.accountType : -1;
    }

    public ViewState getViewState() {
        // The subclass hook runs first so the returned state reflects the page's current input.
        refreshViewState();
        return viewState;
    }

    protected void refreshViewState(){ }

    protected boolean consumeBackPress() {
        // Returning true lets a page handle Back itself; with the default false the activity steps
        // back through its page stack or exits.
        return false;
    }

    protected AccountInfo getAccountInfo() {
        AccountInfo ai = null;
        AccountActivity accountActivity = getAccountActivity();
        if(accountActivity != null) {
            Logger.logInfo(TAG, "getAccountActivity not null");
            ai = accountActivity.getAccountInfo();
        }
        // Null whenever the fragment is not attached to an AccountActivity.
        return ai;
    }

    /**
     * Hook run by the activity's Next button before onLeave and onClickNext; empty by default.
     */
    public void onBeforeNext() {

    }

    protected void clearHost() {
        accountHost = null;
    }

    public void setFromFragmentTag(String fromFragmentTag) {
        logDebug("from tag = " + fromFragmentTag);
        this.fromFragmentTag = fromFragmentTag;
    }

    protected AccountActivity getAccountActivity () {
        FragmentActivity activity = getActivity();
        return (activity != null && activity instanceof AccountActivity) ?
               (AccountActivity)activity : null;
    }

    protected void dispatchActivityEvent() {
        AccountActivity activity = getAccountActivity();
        if(activity != null) {
            activity.onFragmentEvent();
        }
    }

    protected void showLoading(int visibility) {
        if (getAccountActivity() != null) {
            getAccountActivity().setProgressVisibility(visibility);
            // Next is disabled exactly while the progress wheel is visible: VISIBLE gives false,
            // INVISIBLE or GONE gives true.
            getAccountActivity().setNextEnabled(visibility != View.VISIBLE);
        }
    }

    protected void bindEnterToNext(EditText eText) {
        if(eText == null)
            return;

        eText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME "next" action is taken; other actions return false so the editor
                // keeps its default handling. The order onLeave then onClickNext matches the
                // activity's Next button.
                if (EditorInfo.IME_ACTION_NEXT == actionId) {
                    onLeave();
                    onClickNext();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the key read back in onCreate; a null tag is stored as it is.
        outState.putString(KEY_FROM_FRAGMENT_TAG, fromFragmentTag);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clearHost();
    }

    protected void setHost(AccountHost host) {
        accountHost = host;
    }

    public void onEnter() { }

    public void onLeave() { }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        AccountActivity activity = getAccountActivity();
        if (activity != null) {
            // From here onEnter runs only for entering animations while the activity reports
            // firstLaunch; the activity's onResume also calls onEnter for the current page.
            if (activity.isFirstLaunch() && enter) {
                onEnter();
            }
        }

        if (getActivity() != null) {
            // Hide the input method.
            View view = getActivity().getWindow().getDecorView();
            InputMethodUtils.hideSoftInput(view);
        }

        // Passing INVISIBLE also re-enables Next, so every page transition ends a loading state
        // left by the previous page.
        showLoading(View.INVISIBLE);

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    protected boolean isValidPassword(final String password) {
        if (TextUtils.isEmpty(password)) {
            return false;
        }

        // Accepted lengths run from 8 to 20 characters inclusive: 7 fails, 8 and 20 pass, 21
        // fails; null and empty already failed above.
        int length = password.length();
        if(length < 8 || length > 20) {
            return false;
        } else {
            return true;
        }
    }

    protected void showText(TextView textView, final String content) {
        // An empty message leaves the view and its previous text untouched rather than clearing
        // it.
        if (textView == null || TextUtils.isEmpty(content)) {
            return;
        }

        if (textView.getVisibility() != View.VISIBLE) {
            textView.setVisibility(View.VISIBLE);
        }

        textView.setText(content);
    }

    protected void bindTouchFocus(View view, final EditText editText) {
        if(view == null || editText == null) {
            return;
        }

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Move focus to the edit text and show the input method
                // when the view is touched.
                if (!InputMethodUtils.isSoftInputAdjustNothing(
                        getActivity())) {
                    editText.requestFocus();
                    InputMethodUtils.showSoftInput(editText);
                }
                // The touch is consumed even when the window uses adjust-nothing and no focus
                // change happens, so the touched view gets no further touch handling.
                return true;
            }
        });
    }

    protected void enterMainActivity() {
        logDebug("enter main activity");

        if(getActivity() != null) {
            if(getActivity().getWindow() != null) {
                View view = getActivity().getWindow().getDecorView();
                InputMethodUtils.hideSoftInput(view);
            }
            Intent i = new Intent(getActivity(), MxBrowserActivity.class);
            i.putExtra("account_login", "account_login_from_user");
            // The account activity is finished before the browser activity is started, with the
            // account_login extra attached.
            getActivity().finish();
            startActivity(i);
        }
    }

    protected  String getLocalizedString(int id) {
        return AppContext.getString(id);
    }

    /**
     * Layout settings the activity copies onto its shared views in syncViewState; by default only
     * the guest login entry is visible, the toolbar and other links are invisible and the bottom
     * bar is GONE.
     */
    class ViewState {
        String title = "";
        String nextButtonText = "";

        int toolbarVisibility = View.INVISIBLE;
        int bottomVisibility = View.GONE;
        int qrLoginVisibility = View.INVISIBLE;
        int qrLoginGravity = Gravity.CENTER;
        int guestLoginVisibility = View.VISIBLE;
        int guestHintVisibility = View.INVISIBLE;
        int signInVisibility = View.INVISIBLE;
    }

    protected void bindErrorHide(EditText editText, final TextView error) {
        if (editText == null || error == null) {
            return;
        }

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s,
                                          int start,
                                          int count,
                                          int after) {
                // Any edit hides the error before it is applied, so a shown message disappears on
                // the first keystroke.
                error.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence s,
                                      int start,
                                      int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Hidden on both gaining and losing focus, since hasFocus is not checked.
                error.setVisibility(View.INVISIBLE);
            }
        });
    }

    protected void logDebug(String msg) {
        // Each message is prefixed with the subclass's page tag so log lines from different pages
        // can be told apart.
        Logger.logDebug(LOG_CAT, getFragmentName() + ": " + msg);
    }
}
