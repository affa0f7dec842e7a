/*
 * Builds a dialog whose content is a white, padded horizontal row holding a ProgressWheel and a
 * text. The constructor lays it out once, setLoadingText changes only the text, and onCreate
 * clears the window background so the white row is the only visible box.
 */
package com.mx.garralia.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.core.MxDialog;

/**
 * Small modal box with a spinner and a loading text.
 */
public class MxProgressDialog extends MxDialog {
    private TextView mLoadingText;

    public MxProgressDialog(Context context) {
        super(context);
        // Runs before setContentView, since an Android dialog window accepts feature requests only
        // until its content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int padding = dp(20);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.HORIZONTAL);
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setPadding(padding, padding, padding, padding);
        box.setBackgroundColor(context.getResources().getColor(R.color.white));
        ProgressWheel wheel = new ProgressWheel(context);
        box.addView(wheel, new LinearLayout.LayoutParams(dp(32), dp(32)));
        mLoadingText = new TextView(context);
        mLoadingText.setTextColor(context.getResources().getColor(R.color.common_text_black_dark));
        mLoadingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.leftMargin = dp(16);
        box.addView(mLoadingText, textParams);
        setContentView(box);
    }

    /**
     * Converts dp to pixels for the current display and truncates; at a density of 2.0, dp(20)
     * gives 40 and dp(32) gives 64.
     */
    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getContext().getResources().getDisplayMetrics());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the window's default dialog background with transparent, so only the box's own
        // white fill shows.
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public void setLoadingText(CharSequence text) {
        mLoadingText.setText(text);
    }
}
