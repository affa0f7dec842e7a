package com.mx.garralia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.web.state.GhostModeState;

/**
 * Toolbar button for the window list: a window frame with the number of open pages in it. In
 * ghost mode the frame switches to the ghost icon.
 */
public class MxMultiWindowButton extends FrameLayout {
    /** Counts above this show as "+". */
    private static final int MAX_SHOWN_COUNT = 99;

    private ImageView mWindowBackground;
    private TextView mTextView;

    public MxMultiWindowButton(Context context) {
        super(context);
        init(context);
    }

    public MxMultiWindowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mWindowBackground = new ImageView(context);
        mWindowBackground.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(mWindowBackground, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mTextView = new TextView(context);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setTextColor(getResources().getColor(R.color.common_text_black_dark));
        addView(mTextView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setCount(1);
        updateTracelessState();
    }

    public ImageView getWindowBackground() {
        return mWindowBackground;
    }

    public TextView getTextView() {
        return mTextView;
    }

    public void setCount(int count) {
        mTextView.setText(count > MAX_SHOWN_COUNT ? "+" : String.valueOf(count));
    }

    /**
     * Shows the ghost frame while ghost mode is on and the plain window frame otherwise.
     */
    public void updateTracelessState() {
        boolean ghost = GhostModeState.getInstance().traceless;
        mWindowBackground.setImageResource(ghost ? R.drawable.max_browse_menu_icon_stealth_selected
                : R.drawable.mx_tb_float_multi_page);
    }
}
