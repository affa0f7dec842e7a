/*
 * Adds a gap below each row of a RecyclerView except the last and paints the divider drawable into
 * it. getItemOffsets reserves the space and onDraw fills it; both skip the same rows by comparing
 * the adapter position with the state's item count, so the two tests must stay the same.
 */
package com.mx.garralia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a drawable as divider below every row of a vertical list but the last, indented by a left
 * margin.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {
    private final Drawable mDivider;
    private int mMargin = 0;

    public DividerDecoration(Context context, int drawableRes) {
        mDivider = ContextCompat.getDrawable(context, drawableRes);
    }

    public void setMargin(int margin) {
        mMargin = margin;
    }

    /**
     * A drawable with no intrinsic size reports -1, so the height falls back to 1 px. Offsets and
     * bounds use the same value, so the gap and the painting match.
     */
    private int dividerHeight() {
        int height = mDivider != null ? mDivider.getIntrinsicHeight() : 0;
        return height > 0 ? height : 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int count = state.getItemCount();
        // A row being removed reports NO_POSITION and gets no gap. With 5 items, only positions 0
        // to 3 get one.
        if (position != RecyclerView.NO_POSITION && position < count - 1) {
            outRect.set(0, 0, 0, dividerHeight());
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null) {
            return;
        }
        // The margin only indents the left edge; the right edge stops at the list's right padding.
        int left = parent.getPaddingLeft() + mMargin;
        int right = parent.getWidth() - parent.getPaddingRight();
        int count = state.getItemCount();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || position >= count - 1) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Adding translationY keeps the divider attached to its row while item animations move
            // the row.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            mDivider.setBounds(left, top, right, top + dividerHeight());
            mDivider.draw(c);
        }
    }
}
