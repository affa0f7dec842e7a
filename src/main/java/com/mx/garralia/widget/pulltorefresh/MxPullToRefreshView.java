/*
 * Shows a small spinner and a one-line hint side by side and centred, switching both by an integer
 * state that its owner sets as a pull goes on. The spinner is visible only while loading, and each
 * other state only changes the hint text. Sizes are given in dp and sp, so at a density of 2 the
 * spinner is 40 px square with a 20 px gap before the text.
 */
package com.mx.garralia.widget.pulltorefresh;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.widget.ProgressWheel;

/**
 * Header shown above the list while it is pulled down: it tells what releasing will do and
 * spins while a refresh runs.
 */
public class MxPullToRefreshView extends LinearLayout {
    /**
     * The layout below moves through these in order: PULL while the drag is short, one of the two
     * RELEASE states past its marks, LOADING after a release to refresh, then SUCCESS or ERROR
     * until the header is back at PULL.
     */
    public static final int STATE_PULL = 0;
    public static final int STATE_RELEASE_TO_REFRESH = 1;
    public static final int STATE_RELEASE_TO_HOME = 2;
    public static final int STATE_LOADING = 3;
    public static final int STATE_SUCCESS = 4;
    public static final int STATE_ERROR = 5;

    private final ProgressWheel mWheel;
    private final TextView mHintView;
    /**
     * -1 matches no state, so the constructor's first setState(STATE_PULL) gets past the equality
     * check and sets the hint text.
     */
    private int mState = -1;

    public MxPullToRefreshView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                getResources().getDisplayMetrics());
        mWheel = new ProgressWheel(context);
        mWheel.setVisibility(View.GONE);
        LayoutParams wheelParams = new LayoutParams(size, size);
        wheelParams.rightMargin = size / 2;
        addView(mWheel, wheelParams);
        mHintView = new TextView(context);
        mHintView.setTextColor(getResources().getColor(R.color.common_text_black_caption));
        mHintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        addView(mHintView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setState(STATE_PULL);
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        // Returning on an unchanged state stops repeated calls, such as one per move event of a
        // drag, from setting the text each time.
        if (mState == state) {
            return;
        }
        mState = state;
        mWheel.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
        switch (state) {
            case STATE_RELEASE_TO_REFRESH:
                mHintView.setText(R.string.pull_release_to_refresh);
                break;
            case STATE_RELEASE_TO_HOME:
                mHintView.setText(R.string.pull_release_to_home);
                break;
            case STATE_LOADING:
                mHintView.setText(R.string.common_loading);
                break;
            case STATE_SUCCESS:
                mHintView.setText(R.string.pull_refresh_success);
                break;
            case STATE_ERROR:
                mHintView.setText(R.string.news_fresh_fail);
                break;
            // STATE_PULL and any value outside the constants both show the pull hint.
            default:
                mHintView.setText(R.string.pull_to_refresh);
                break;
        }
    }

    /**
     * Told when a pull is released far enough: past the first mark it refreshes, past the second
     * it asks to go back to the home page.
     */
    public interface OnRefreshListener {
        void onProgressLoading();

        void onReturnToHome();
    }
}
