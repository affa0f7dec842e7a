package com.mx.garralia.pwdmaster.cardbase.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.widget.MxToolBar;

/**
 * Password manager title bar: a visible back item from the start and a text item on the right
 * that pages fill in (for example "Add").
 */
public class PwdMxToolBar extends MxToolBar {
    private TextView mRightTextView;

    public PwdMxToolBar(Context context) {
        super(context);
        init();
    }

    public PwdMxToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Replaces the back icon.
     */
    public void setmNavigationIcon(int resId) {
        getNavigationView().setImageResource(resId);
        getNavigationView().setVisibility(View.VISIBLE);
    }

    /**
     * The right-hand text item, created hidden on first use at the end of the right container.
     */
    public TextView getRightTextView() {
        if (mRightTextView == null) {
            mRightTextView = new TextView(getContext());
            mRightTextView.setGravity(Gravity.CENTER_VERTICAL);
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                    getResources().getDisplayMetrics());
            mRightTextView.setPadding(padding, 0, padding, 0);
            mRightTextView.setVisibility(View.GONE);
            getRightContainer().addView(mRightTextView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return mRightTextView;
    }
}
