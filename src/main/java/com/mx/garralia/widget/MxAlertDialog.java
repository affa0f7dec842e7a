/*
 * Builds an alert dialog in code, without a layout file. Builder gathers texts, listeners, flags
 * and gravity, and create() hands them to setup, which stacks the title, message, custom view and
 * button bar in a vertical panel and then sizes and places the window. Flag bits decide which
 * parts appear. Backgrounds registered for skinning, starting with the panel itself, are kept in
 * two parallel lists and repainted in applySkin whenever the skin changes.
 */
package com.mx.garralia.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.core.MxDialog;
import com.mx.garralia.skinlib.loader.SkinLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Alert dialog with an optional title, message, custom view and up to three buttons, built by
 * {@link Builder}. Flags hide parts of it and place the window; views registered with
 * {@link #registerSkinBackground} follow skin changes.
 */
public class MxAlertDialog extends MxDialog {

    /** Hides the title line. */
    public static final int FLAG_NO_TITLE = 0x1;
    /** Hides the message line. */
    public static final int FLAG_NO_MESSAGE = 0x2;
    /** Hides the whole button bar. */
    public static final int FLAG_NO_BUTTONS = 0x4;
    /** Hides the positive button only. */
    public static final int FLAG_NO_POSITIVE_BUTTON = 0x8;
    /** Hides the negative button only. */
    public static final int FLAG_NO_NEGATIVE_BUTTON = 0x10;
    /** Drops the inner padding around the content. */
    public static final int FLAG_NO_PADDING = 0x20;
    /** The window spans the screen width. */
    public static final int FLAG_FULL_WIDTH = 0x40;
    /** The window sits at the bottom of the screen. */
    public static final int FLAG_GRAVITY_BOTTOM = 0x80;
    /** The window slides in from the bottom. */
    public static final int FLAG_SLIDE_ANIMATION = 0x100;
    /** Buttons are stacked one above the other instead of side by side. */
    public static final int LAYOUT_STACKED = 0x200;
    /** Buttons side by side. */
    public static final int LAYOUT_DEFAULT = 0;

    /** Window gravities for {@link Builder#setGravity(int)}; all four together fill the screen. */
    public static final int GRAVITY_LEFT = Gravity.LEFT;
    public static final int GRAVITY_TOP = Gravity.TOP;
    public static final int GRAVITY_RIGHT = Gravity.RIGHT;
    public static final int GRAVITY_BOTTOM = Gravity.BOTTOM;

    /**
     * mSkinViews and mSkinColors are parallel: the colour resource at index i belongs to the view
     * at index i, so both lists must always change together.
     */
    private final List<View> mSkinViews = new ArrayList<>();
    private final List<Integer> mSkinColors = new ArrayList<>();

    public MxAlertDialog(Context context) {
        super(context);
        // Drops the platform title bar, so the only title shown is the TextView that setup adds.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Gives the view the skin colour colorRes as background now and after every skin change.
     */
    public void registerSkinBackground(View view, int colorRes) {
        if (view == null) {
            return;
        }
        // indexOf compares with equals, so registering the same view again replaces its colour
        // instead of adding a second entry.
        int index = mSkinViews.indexOf(view);
        if (index >= 0) {
            mSkinColors.set(index, colorRes);
        } else {
            mSkinViews.add(view);
            mSkinColors.add(colorRes);
        }
        view.setBackgroundColor(SkinLoader.getInstance().getColor(colorRes));
    }

    @Override
    public void applySkin() {
        // The base class repaints its own parts first. Then each stored colour is fetched again
        // from the loader, which now answers with the new skin's value.
        super.applySkin();
        for (int i = 0; i < mSkinViews.size(); i++) {
            mSkinViews.get(i).setBackgroundColor(SkinLoader.getInstance().getColor(mSkinColors.get(i)));
        }
    }

    private int dp(float value) {
        // Converts dp to pixels for this display, and the cast truncates. For example, 15 dp at
        // density 2.625 gives 39.375, which becomes 39.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getContext().getResources().getDisplayMetrics());
    }

    /**
     * Builds the content from the builder's parts and configures the window.
     */
    private void setup(final Builder b) {
        Context context = getContext();
        int flags = b.mFlags;
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        // Padding is 16 dp on all four sides unless FLAG_NO_PADDING is set.
        int padding = (flags & FLAG_NO_PADDING) != 0 ? 0 : dp(16);
        panel.setPadding(padding, padding, padding, padding);
        // The panel is the visible background, because the window's own background is made
        // transparent below. Registering it keeps the panel in step with the skin.
        registerSkinBackground(panel, R.color.white);

        // A title is added only when no flag hides it and its text is non-empty, so an empty title
        // leaves no gap. The message follows the same rule.
        if ((flags & FLAG_NO_TITLE) == 0 && !TextUtils.isEmpty(b.mTitle)) {
            TextView titleView = new TextView(context);
            titleView.setText(b.mTitle);
            titleView.setTextColor(SkinLoader.getInstance().getColor(R.color.common_text_black_dark));
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            titleView.setPadding(0, 0, 0, dp(12));
            panel.addView(titleView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if ((flags & FLAG_NO_MESSAGE) == 0 && !TextUtils.isEmpty(b.mMessage)) {
            TextView messageView = new TextView(context);
            messageView.setText(b.mMessage);
            messageView.setTextColor(SkinLoader.getInstance().getColor(R.color.common_text_black_caption));
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            messageView.setPadding(0, 0, 0, dp(12));
            panel.addView(messageView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (b.mView != null) {
            // A view can have only one parent, and addView throws IllegalStateException otherwise.
            // A view reused from an earlier layout or dialog is therefore detached first.
            if (b.mView.getParent() instanceof ViewGroup) {
                ((ViewGroup) b.mView.getParent()).removeView(b.mView);
            }
            ViewGroup.LayoutParams lp = b.mView.getLayoutParams();
            // LinearLayout params are kept as they are, including weight and margins. Any other
            // params keep only their height, and the width becomes match parent.
            LinearLayout.LayoutParams viewParams = lp instanceof LinearLayout.LayoutParams
                    ? (LinearLayout.LayoutParams) lp
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    lp != null ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT);
            panel.addView(b.mView, viewParams);
        }
        // With FLAG_NO_BUTTONS no bar is built at all, so button texts and listeners set on the
        // builder have no effect.
        if ((flags & FLAG_NO_BUTTONS) == 0) {
            addButtons(panel, b);
        }
        setContentView(panel);

        // Touch-outside first: enabling it would turn cancelable back on.
        setCanceledOnTouchOutside(b.mCanceledOnTouchOutside && b.mCancelable);
        setCancelable(b.mCancelable);
        // Listeners are only set when given, so a listener already on a dialog passed through
        // setDialog is not replaced by null.
        if (b.mOnCancelListener != null) {
            setOnCancelListener(b.mOnCancelListener);
        }
        if (b.mOnDismissListener != null) {
            setOnDismissListener(b.mOnDismissListener);
        }
        if (b.mActivity != null) {
            setOwnerActivity(b.mActivity);
        }

        Window window = getWindow();
        if (window != null) {
            // The transparent window background leaves the panel's skin colour as the only visible
            // surface.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams attrs = window.getAttributes();
            if ((flags & FLAG_FULL_WIDTH) != 0) {
                attrs.width = ViewGroup.LayoutParams.MATCH_PARENT;
                // The decor padding is cleared as well, so the panel itself reaches both screen
                // edges.
                window.getDecorView().setPadding(0, 0, 0, 0);
            } else {
                int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
                // Otherwise the width keeps 16 dp from each edge, capped at 400 dp. On a 1080 px
                // screen at density 3, 1080 - 96 = 984 px is below 400 dp = 1200 px, so the window
                // is 984 px wide.
                attrs.width = Math.min(screenWidth - dp(32), dp(400));
            }
            if ((flags & FLAG_GRAVITY_BOTTOM) != 0) {
                attrs.gravity = Gravity.BOTTOM;
            }
            // A builder gravity, such as GRAVITY_TOP | GRAVITY_RIGHT, replaces the bottom gravity
            // set by the flag. A value of 0 means no gravity was set.
            if (b.mGravity != 0) {
                attrs.gravity = b.mGravity;
            }
            // Changes to the attributes object take effect only once it is set back on the window.
            window.setAttributes(attrs);
            if ((flags & FLAG_SLIDE_ANIMATION) != 0) {
                window.setWindowAnimations(R.style.AnimationBottomInBottomOut);
            }
        }
    }

    private void addButtons(LinearLayout panel, Builder b) {
        int flags = b.mFlags;
        // LAYOUT_STACKED turns the bar vertical and gives each button the full width. Otherwise
        // the buttons sit in one row, pushed to the end side by Gravity.END.
        boolean stacked = (flags & LAYOUT_STACKED) != 0;
        LinearLayout bar = new LinearLayout(getContext());
        bar.setOrientation(stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.END);
        // A single button takes precedence over the other three, even when they are also set. It
        // reports BUTTON_POSITIVE to its listener and is not hidden by FLAG_NO_POSITIVE_BUTTON.
        if (b.mSingleText != null) {
            addButton(bar, stacked, b.mSingleText, b.mSingleListener, DialogInterface.BUTTON_POSITIVE, b);
        } else {
            // Buttons are added in the order negative, neutral, positive, so in a row the positive
            // one sits last, at the end edge.
            if ((flags & FLAG_NO_NEGATIVE_BUTTON) == 0 && b.mNegativeText != null) {
                addButton(bar, stacked, b.mNegativeText, b.mNegativeListener, DialogInterface.BUTTON_NEGATIVE, b);
            }
            if (b.mNeutralText != null) {
                addButton(bar, stacked, b.mNeutralText, b.mNeutralListener, DialogInterface.BUTTON_NEUTRAL, b);
            }
            if ((flags & FLAG_NO_POSITIVE_BUTTON) == 0 && b.mPositiveText != null) {
                addButton(bar, stacked, b.mPositiveText, b.mPositiveListener, DialogInterface.BUTTON_POSITIVE, b);
            }
        }
        // If every button is absent or hidden, no empty bar is added to the panel.
        if (bar.getChildCount() > 0) {
            panel.addView(bar, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private void addButton(LinearLayout bar, boolean stacked, CharSequence text,
                           final DialogInterface.OnClickListener listener, final int which,
                           final Builder b) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setTextColor(SkinLoader.getInstance().getColor(R.color.common_text_black_dark));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A button without a listener just closes the dialog.
                if (listener != null) {
                    // When a listener is given, it has to dismiss the dialog itself; the dialog
                    // closes here only for buttons that have no listener.
                    listener.onClick(MxAlertDialog.this, which);
                } else {
                    dismiss();
                }
                // The builder-wide listener runs second. It receives the Button view rather than
                // the dialog and the button id.
                if (b.mButtonClickListener != null) {
                    b.mButtonClickListener.onClick(v);
                }
            }
        });
        LinearLayout.LayoutParams lp = stacked
                ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bar.addView(button, lp);
    }

    /**
     * Collects the parts of an {@link MxAlertDialog}; {@link #create()} builds it.
     */
    public static class Builder {
        private final Context mContext;
        /**
         * Set through setDialog; when present, create builds into this dialog instead of a new
         * one.
         */
        private MxAlertDialog mDialog;
        private Activity mActivity;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private View mView;
        private int mFlags;
        private int mGravity;
        /**
         * Both default to true. setup turns touch-outside cancelling off whenever the dialog is
         * not cancelable.
         */
        private boolean mCancelable = true;
        private boolean mCanceledOnTouchOutside = true;
        private CharSequence mPositiveText;
        private CharSequence mNegativeText;
        private CharSequence mNeutralText;
        private CharSequence mSingleText;
        private DialogInterface.OnClickListener mPositiveListener;
        private DialogInterface.OnClickListener mNegativeListener;
        private DialogInterface.OnClickListener mNeutralListener;
        private DialogInterface.OnClickListener mSingleListener;
        private DialogInterface.OnCancelListener mOnCancelListener;
        private DialogInterface.OnDismissListener mOnDismissListener;
        private View.OnClickListener mButtonClickListener;

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * Builds into an existing dialog (a subclass) instead of a new one.
         */
        public Builder setDialog(MxAlertDialog dialog) {
            mDialog = dialog;
            return this;
        }

        public Builder setOwnerActivity(Activity activity) {
            mActivity = activity;
            return this;
        }

        public Builder setTitle(int resId) {
            // The resource id is resolved at once with the builder's context, and the text is
            // stored as a plain string.
            mTitle = mContext.getString(resId);
            return this;
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(int resId) {
            mMessage = mContext.getString(resId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setView(View view) {
            mView = view;
            return this;
        }

        /**
         * Any combination of the FLAG_* and LAYOUT_* values.
         */
        public Builder setFlags(int flags) {
            mFlags = flags;
            return this;
        }

        /**
         * Window gravity; overrides {@link #FLAG_GRAVITY_BOTTOM}.
         */
        public Builder setGravity(int gravity) {
            mGravity = gravity;
            return this;
        }

        public Builder setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(mContext.getString(resId), listener);
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mPositiveText = text;
            mPositiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int resId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(mContext.getString(resId), listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mNegativeText = text;
            mNegativeListener = listener;
            return this;
        }

        public Builder setNeutralButton(int resId, DialogInterface.OnClickListener listener) {
            return setNeutralButton(mContext.getString(resId), listener);
        }

        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mNeutralText = text;
            mNeutralListener = listener;
            return this;
        }

        /**
         * One button in place of the positive, negative and neutral ones.
         */
        public Builder setSingleButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mSingleText = text;
            mSingleListener = listener;
            return this;
        }

        /**
         * Also told about every click on the dialog's own buttons, after their listener.
         */
        public Builder setButtonClickListener(View.OnClickListener listener) {
            mButtonClickListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean cancel) {
            mCanceledOnTouchOutside = cancel;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            mOnCancelListener = listener;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            mOnDismissListener = listener;
            return this;
        }

        public MxAlertDialog create() {
            // Without setDialog, each call returns a fresh dialog. With it, the same dialog is set
            // up again from the current builder values and returned.
            MxAlertDialog dialog = mDialog != null ? mDialog : new MxAlertDialog(mContext);
            dialog.setup(this);
            return dialog;
        }
    }
}
