/*
 * Wraps its children left to right into rows and lays them out by hand, showing at most maxRows
 * rows. onMeasure always reports the screen width, whatever the spec says. Its height is the sum
 * of row heights, found by accumulating child widths against the screen width. onLayout places
 * each child after the previous one's right edge plus margins, and it opens a new row when a
 * child's right edge reaches the view width. screenWidth is static, so all instances share it; it
 * is refreshed on every measure.
 */
package com.mx.garralia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.mx.brisarex.utils.BitmapUtils;
import com.mx.brisarex.utils.Logger;

public class AutoLayoutLinearLayout extends LinearLayout {
    private String tag = AutoLayoutLinearLayout.class.getName();
    /**
     * Shared by every instance and overwritten at the start of each onMeasure.
     */
    private static int screenWidth = 0;
    private int maxRows = 2;
    public AutoLayoutLinearLayout(Context context) {
        super(context);
    }

    public AutoLayoutLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoLayoutLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMaxRows(int maxRows){
        this.maxRows = maxRows;
    }
    
    /**
     * 按所有子元素的最大高度来进行测量，宽度则为屏幕宽度。
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        int width = 0;// 第一行中的子元素个数
        // A running maximum over all children seen so far, never reset per row, so every completed
        // row adds the tallest child seen up to that point.
        int height = 0;// 子元素中最大的高度（含上边距）

        int allHeight = 0;// 所有子view的总高度

        int count = getChildCount();// 获得子元素的个数
        screenWidth = BitmapUtils.getScreenSize(getContext()).x;
        int rowWidth = 0, rowCount = 0; //一行中子元素的宽度，几行
        for (int index = 0; index < count; index++) {

            View child = getChildAt(index);

            this.measureChildWithMargins(child, widthMeasureSpec, -1, heightMeasureSpec, -1);

            int childWidth = child.getMeasuredWidth();
            rowWidth += childWidth;

            LayoutParams lp = (LayoutParams) child.getLayoutParams();


            if (height < child.getMeasuredHeight()) {
                height = child.getMeasuredHeight();
                // The top margin is added only when a taller child replaces the maximum.
                height += lp.topMargin;
            }
            // 新起一行
            if (rowWidth > screenWidth) {
                rowCount++;
                allHeight += height;// 累加该行的高度
                rowWidth = childWidth; //新起一行，宽度从当前子元素开始
            } else if (rowCount == 0) {
                width++;
            }
            if (rowCount == maxRows) {
                break;
            }
        }
        // If the loop stopped at maxRows, the rows counted so far already give the height, and no
        // partial row is added.
        if (rowCount != maxRows) {
            // 第一行之外还有子元素时，计入最后一行的高度
            if (count - width >= 1) {
                allHeight += height;
            }
        }
        // All children fit in one row, so that single row's height is used.
        if (allHeight == 0) {
            allHeight = height;
        }
        Logger.logInfo(tag, "Hotword.onMeasure widthMeasureSpec=" + widthMeasureSpec
                + ",heightMeasureSpec=" + heightMeasureSpec + ",heightMode=" + heightSpecMode
                + ",height=" + MeasureSpec.getSize(widthMeasureSpec)
                + ",allHeight=" + allHeight);
        // Zero children give a zero height without padding; otherwise vertical padding is added.
        setMeasuredDimension(screenWidth, allHeight == 0?0:allHeight+getPaddingTop()+getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Logger.logInfo(tag, "Hotword.onLayout" + ",l=" + l + ",t=" + t + ",r=" + r + ",b=" + b);
        int l1 = getPaddingLeft();
        int width = getWidth();
        // height is the y where the current row starts.
        int height = getPaddingTop(), actual_height = 0, row = 0;
        int lastBottom = 0; // 已布局子元素中最低的底部位置

        int right_margin = 0, bottom_margin = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            int childw, childh;
            childw = child.getMeasuredWidth();
            childh = child.getMeasuredHeight();

            LayoutParams lp = (LayoutParams) child.getLayoutParams();

            // Left edge = previous right edge + this child's left margin + the previous child's
            // right margin.
            int left = l1 + lp.leftMargin + right_margin; //他的子元素，相对于父元素的位置会受margin影响
            int top = height + lp.topMargin;

            l1 = left + childw;
            actual_height = top + childh;

            right_margin = lp.rightMargin;
            bottom_margin = lp.bottomMargin;

            // Reaching the width exactly also counts as overflow. The child is not placed in this
            // row; i is stepped back so it is retried as the first child of the next row.
            if (l1 >= width) { //新起一行
                l1 = getPaddingLeft(); //缩进
                right_margin = 0;
                // The new row starts at the lowest bottom of the children laid out so far.
                height = lastBottom;
                row++;
                // Children after the last allowed row are not laid out in this pass.
                if (row == maxRows) {
                    break;
                }
                --i; //当前元素作为新一行的第一个元素重新布局
                continue;
            }
            if (row == maxRows) {
                break;
            }
            child.layout(left, top, l1, actual_height);
            Logger.logInfo(tag, "Hotword.newlayout l=" + left + ",t=" + top + ",r=" + l1
                    + ",b=" + actual_height + ",margin_left=" + lp.leftMargin
                    + ",layout.r=" + getRight() + ",layout.b=" + getBottom()
                    +",height="+getMeasuredHeight()+",b="+b);
            // The next row starts below the lowest bottom so far, so a tall child in one row is
            // never overlapped.
            lastBottom = Math.max(lastBottom, actual_height);
        }
    }
}
