/*
 * A search and address input bar made of an edit field, a search icon, a clear button and a text
 * button whose label and action depend on a mode and a go flag. The panel handles each text change
 * first, swapping the icon for the clear button and reporting clears, then passes it on to the
 * optional external TextWatcher. Submit, cancel and clear actions go to the
 * AddressOperateListener. The host keeps the text button in step by calling setMode and setTextGo;
 * both rewrite its label, so the last call decides what is shown.
 */
package com.mx.garralia.address;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.widget.ToastManager;
import com.mx.brisarex.utils.Logger;

/**
 * The panel is its own TextWatcher and click handler for the field and both buttons, so the
 * listener methods below are its event entry points.
 */
public class AddressPanel extends FrameLayout implements TextWatcher,
        View.OnClickListener {
    private static final String TAG = "AddressPanel";
    /**
     * Optional downstream watcher; each of the three TextWatcher callbacks is relayed to it after
     * the panel's own handling.
     */
    private TextWatcher textWatcher;
    private AddressOperateListener operateListener;

    /**
     * Null until setMode is first called; a null mode is neither EDIT nor RECOMMEND, so clears are
     * still reported and the text button acts as cancel or go.
     */
    private MxSearchPageDialog.SearchMode mode;
    private EditText inputEditText;
    private ImageView searchIcon;
    private ImageButton clearButton;
    private TextView urlCopyButton;

    /**
     * Decides between cancel and submit when the text button is tapped outside EDIT mode;
     * setTextGo keeps it in step with the label.
     */
    private boolean textGo = false;
    private Context context;

    /**
     * Interface AddressOperateListener.
     */
    public interface AddressOperateListener {
        /**
         * Called from the IME Go action with non-empty text, or from the text button while the go
         * flag is set.
         */
        void onSubmit(String query);

        /**
         * Called from the text button outside EDIT mode while the go flag is not set.
         */
        void onCancel();

        /**
         * Called when the field becomes empty, unless the mode is RECOMMEND.
         */
        void onClear();
    }

    public AddressPanel(Context context) {
        super(context);
        initViews();
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public AddressPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public AddressPanel setText(CharSequence text) {
        if (this.inputEditText != null) {
            this.inputEditText.setText(text);
        }
        return this;
    }

    public CharSequence getText() {
        if (this.inputEditText != null) {
            return this.inputEditText.getText();
        }
        return null;
    }

    public EditText getEditText() {
        return inputEditText;
    }

    public ImageView getClearBtn() {
        return this.clearButton;
    }

    /**
     * Inflates the layout and wires up the input views.
     */
    private void initViews() {
        // Inflates into this FrameLayout, so the findViewById lookups below search the inflated
        // children.
        inflate(getContext(), R.layout.addresspanel_layout, this);
        searchIcon = (ImageView) findViewById(R.id.address_search_iv);
        inputEditText = (EditText) findViewById(R.id.address_input_et);
        // Outside phone configuration the text size comes from a dimension resource; getDimension
        // already returns pixels, hence COMPLEX_UNIT_PX.
        if (!AppConfig.getInstance().isPhone()) {
            inputEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                    .getDimension(R.dimen.common_title_big));
        }
        clearButton = (ImageButton) findViewById(R.id.address_clear_btn);
        urlCopyButton = (TextView) findViewById(R.id.address_url_copy_btn);

        inputEditText.addTextChangedListener(this);
        inputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {

                // Only the Go action is handled; any other action returns false so the editor's
                // default handling continues.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    Editable editable = inputEditText.getText();
                    // Reported on every Go press, even when the field is empty.
                    StatsReporter.report("web_address_panel_search_keyword");

                    // Empty text returns false, which leaves the key unconsumed and submits
                    // nothing; non-empty text is submitted and the event consumed.
                    if (TextUtils.isEmpty(editable)) {
                        return false;
                    } else {
                        if (operateListener != null) {
                            operateListener.onSubmit(editable.toString());
                        }
                        return true;

                    }
                }

                return false;
            }

        });

        // Preset text is selected as a whole when the field gains focus, so typing replaces it.
        inputEditText.setSelectAllOnFocus(true);

        // Focus is requested half a second after creation instead of immediately.
        inputEditText.postDelayed(new Runnable() {
            @Override
            public void run() {
                inputEditText.requestFocus();
            }
        }, 500);

        this.clearButton.setOnClickListener(this);
        urlCopyButton.setOnClickListener(this);
    }

    /**
     * onFinishInflate.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * param textwatcher.
     *
     * @param textWatcher 搜索框内容变化监听器
     */
    public void setTextWatcher(TextWatcher textWatcher) {
        this.textWatcher = textWatcher;
    }

    /**
     * AddressOperateListener.
     *
     * @param listener
     */
    public void setOperateListener(AddressOperateListener listener) {
        operateListener = listener;
    }

    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                  int arg3) {

        if (textWatcher != null) {
            textWatcher.beforeTextChanged(arg0, arg1, arg2, arg3);
        }

    }

    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

        // Empty text restores the search icon and reports a clear before the external watcher
        // runs, so the host sees the clear first; for example, deleting the last character in
        // SEARCH mode triggers onClear, whose handler may switch to RECOMMEND, and only then the
        // watcher.
        if (TextUtils.isEmpty(arg0)) {
            showIconState();
            onClear();
        } else {
            showClearState();
        }

        if (textWatcher != null) {
            textWatcher.onTextChanged(arg0, arg1, arg2, arg3);
        }

    }

    public void afterTextChanged(Editable arg0) {
        if (this.textWatcher != null) {
            this.textWatcher.afterTextChanged(arg0);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.address_clear_btn:
                clearInput();
                break;
            case R.id.address_url_copy_btn:
                onUrlCopyClick();
                break;
            default:
                break;
        }
    }

    /**
     * Clears the input text.
     */
    private void clearInput() {
        // Emptying the field already runs onTextChanged, which reports a clear; this second
        // onClear call is then skipped if the host has meanwhile set RECOMMEND mode.
        this.inputEditText.setText("");
        onClear();
    }

    /**
     * Copies the input in edit mode, otherwise cancels or submits.
     */
    private void onUrlCopyClick() {
        String text = inputEditText.getText().toString();
        // In EDIT mode the button copies non-empty text and shows a toast; the copy statistic is
        // reported even when nothing was copied.
        if (mode == MxSearchPageDialog.SearchMode.EDIT) {
            if (!TextUtils.isEmpty(text)) {
                copyToClipboard(text, getContext());
                ToastManager.getInstance().show(R.string.common_copy_success);
            }

            StatsReporter.report("web_address_copy");
        } else {

            // Outside EDIT mode the go flag decides: false cancels, true submits the current field
            // text.
            if (operateListener != null && !textGo) {
                operateListener.onCancel();
            } else if (operateListener != null && textGo) {
                operateListener.onSubmit(text);
            }

        }
    }

    private void showClearState() {
        setSearchIconVisibility(View.GONE);
        setClearVisibility(View.VISIBLE);
    }

    private void showIconState() {
        setSearchIconVisibility(View.VISIBLE);
        setClearVisibility(View.GONE);
    }

    /**
     * Starts the slide-in animation of the panel.
     *
     * @param animStartX
     */
    public void startSearchAnimation(int animStartX) {
        Logger.logInfo(TAG, "animStartX = " + animStartX);
        // The integer division happens before the float conversion, so a 721 px wide panel starts
        // 360 px to the right; a positive animStartX replaces this offset.
        float startPosX = this.getWidth() / 2;
        if (animStartX > 0) {
            startPosX = animStartX;
        }
        // Moves horizontally from startPosX to the panel's own position with no vertical motion;
        // fill-after keeps the end position.
        TranslateAnimation translateAnimation = new TranslateAnimation(
                TranslateAnimation.ABSOLUTE, startPosX,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.ABSOLUTE, 0.0f,
                TranslateAnimation.ABSOLUTE, 0.0f);
        translateAnimation.setFillAfter(true);
        translateAnimation.setDuration(200);
        translateAnimation.setInterpolator(new DecelerateInterpolator());
        // setAnimation attaches the animation to the view rather than calling startAnimation.
        this.setAnimation(translateAnimation);
    }

    // Copy text to clipboard.
    private void copyToClipboard(String text, Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text is stored with leading and trailing whitespace trimmed.
        clipboard.setText(text.trim());
    }

    private void setClearVisibility(int visibility) {
        this.clearButton.setVisibility(visibility);
    }

    private void setSearchIconVisibility(int visibility) {
        this.searchIcon.setVisibility(visibility);
    }

    /**
     * Set Search mode.
     *
     * @param newMode
     */
    public void setMode(MxSearchPageDialog.SearchMode newMode) {
        // The label update runs before mode is assigned so it can compare the old mode with the
        // new one.
        updateCopyButton(newMode);
        mode = newMode;
    }

    private void updateCopyButton(MxSearchPageDialog.SearchMode newMode) {
        // A null current mode maps to -1, so the first setMode always writes a label. Example:
        // null to SEARCH compares -1 with 2 and writes cancel; SEARCH to SEARCH writes nothing, so
        // a go label set by setTextGo survives.
        int oldModeOrdinal = mode != null ? mode.ordinal() : -1;
        int newModeOrdinal = newMode.ordinal();
        if (oldModeOrdinal != newModeOrdinal) {
            if (newModeOrdinal == MxSearchPageDialog.SearchMode.EDIT.ordinal()) {
                urlCopyButton.setText(R.string.copy);
            } else {
                urlCopyButton.setText(R.string.cancel);
            }
        }
    }

    private void onClear() {
        // Suppressed in RECOMMEND mode, which also stops the repeated report from clearInput once
        // the host has switched to RECOMMEND.
        if (operateListener != null && mode != MxSearchPageDialog.SearchMode.RECOMMEND) {
            operateListener.onClear();
        }
    }

    /**
     * Shows "go" on the button when true, "cancel" otherwise.
     *
     * @param go
     */
    public void setTextGo(boolean go) {
        // Updates the label and the flag together; a later setMode with a different mode replaces
        // the label again but leaves the flag as it is.
        if (go) {
            urlCopyButton.setText(getResources().getString(R.string.search_panel_go));
            textGo = true;
        } else {
            urlCopyButton.setText(getResources().getString(R.string.cancel));
            textGo = false;
        }
    }
}
