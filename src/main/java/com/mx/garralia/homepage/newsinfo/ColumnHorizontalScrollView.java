package com.mx.garralia.homepage.newsinfo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * The scrolling row of channel tabs. It shows the left shade while tabs are hidden on the left
 * and the right shade while tabs are hidden on the right (under the "more" button).
 */
public class ColumnHorizontalScrollView extends HorizontalScrollView {

    private int mScreenWidth = 0;
    private LinearLayout mContent;
    private ImageView mLeftShade;
    private ImageView mRightShade;
    private View mMore;

    public ColumnHorizontalScrollView(Context context) {
        super(context);
    }

    public ColumnHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColumnHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Hands over the tab row and the views laid over it. The screen width stands in for the
     * visible width until the view has been laid out.
     */
    public void setParam(int screenWidth, LinearLayout content, ImageView leftShade, ImageView rightShade,
                         View more) {
        mScreenWidth = screenWidth;
        mContent = content;
        mLeftShade = leftShade;
        mRightShade = rightShade;
        mMore = more;
        updateShades(getScrollX());
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        updateShades(l);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        updateShades(getScrollX());
    }

    private void updateShades(int scrollX) {
        if (mContent == null) {
            return;
        }
        int visibleWidth = getWidth();
        if (visibleWidth == 0) {
            visibleWidth = mScreenWidth - (mMore != null ? mMore.getWidth() : 0);
        }
        if (mLeftShade != null) {
            mLeftShade.setVisibility(scrollX > 0 ? View.VISIBLE : View.GONE);
        }
        if (mRightShade != null) {
            boolean hiddenOnRight = mContent.getWidth() > scrollX + visibleWidth;
            mRightShade.setVisibility(hiddenOnRight ? View.VISIBLE : View.GONE);
        }
    }
}
