/*
 * Darkens the area under a black overlay whose opacity follows the pull distance reported through
 * PullScrollListener.
 */
package com.mx.garralia.homepage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.mx.garralia.R;

public class HomeScrollCoverLayer extends FrameLayout implements PullScrollListener {
    private View coverView;
    private static final float ALPHA_THRESHOLD = 0.52f;

    public HomeScrollCoverLayer(Context context) {
        super(context);
        initView();
    }

    public HomeScrollCoverLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        // create cover view
        coverView = new View(getContext());
        // Starts fully transparent so nothing shows before the first pull.
        coverView.setAlpha(0.0f);
        coverView.setBackgroundColor(getResources().getColor(R.color.black));
        addView(coverView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onPull(int offset, int viewHeight) {
        // Opacity is offset over view height, clamped to 0..1 and then capped at ALPHA_THRESHOLD.
        // For example, offset 300 on a 1000 px view gives 0.3, while offset 800 gives 0.8, which
        // is capped to 0.52.
        float alpha = (float) offset / (float) viewHeight;
        alpha = alpha < 0 ? 0 : alpha;
        alpha = alpha > 1 ? 1f : alpha;
        alpha = alpha > ALPHA_THRESHOLD ? ALPHA_THRESHOLD : alpha;
        coverView.setAlpha(alpha);
    }

    @Override
    public void onStatusChanged(PullScrollListener.PullStatus status) {

    }
}
