/*
 * Shows a vertical stack of horizontal rows of clickable TextViews built from a list of TextItem
 * objects, with at most limitRows rows. In VERTICAL_ALIGN mode every row holds `columns`
 * equal-width cells, and items are picked cyclically from a start offset that moves forward on
 * each setSource call. In ADAPTIVE mode items are packed by their measured text width into rows as
 * wide as the content area. In END padding mode, the last item of each closed row and the very
 * last item are stretched to fill the leftover space. Adaptive packing needs the width, so if
 * setSource runs before the first EXACTLY measure, onMeasure builds the rows once the width
 * becomes known. Each item view carries its list index as a tag, and onClick maps that tag back to
 * the item for the listener.
 */
package com.mx.garralia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.IntDef;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.brisarex.utils.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * display horizontal list with fixed rows and columns items. it make a simple
 * algorithm to make all the view' width adapted the bounds
 */
public class AdaptiveTextGroup extends LinearLayout implements
        View.OnClickListener {
    private static final String TAG = "AdaptiveTextGroup";

    /**
     * SOURCE retention makes this a lint-time check only, so any int still compiles and runs.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({VERTICAL_ALIGN, ADAPTIVE})
    public @interface AlignMode {
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({START, MIDDLE, END})
    public @interface PaddingMode {
    }

    /**
     * Private copy filled by copyItems; the Integer tags on item views are indices into this list.
     */
    private List<TextItem> items;
    private OnItemClickListener itemClickListener;
    private int alignMode;
    private int paddingMode;
    private int limitRows;
    private int columns;
    private int itemSpacing;
    private int textSize;
    private int textColor;
    /**
     * Content width, meaning the measured width minus horizontal padding. It stays 0 until an
     * EXACTLY measure arrives, and adaptive packing waits for a non-zero value.
     */
    private int width;

    /**
     * buttons in a vertical line align
     */
    public static final int VERTICAL_ALIGN = 0;
    /**
     * if all buttons can be display in the bounds, auto-fill it
     */
    public static final int ADAPTIVE = 1;

    public static final int START = 0;
    public static final int MIDDLE = 1;
    public static final int END = 2;


    public interface TextItem {
        String getText();
    }


    /**
     * Start index for fixed rows. It begins at a random 0..99 and grows by columns*limitRows on
     * every setSource, so repeated calls page through the list. For example, offset 10 with 3
     * columns and 2 rows becomes 16.
     */
    private int startOffset;

    public interface OnItemClickListener {
        void onItemClick(TextItem item);
    }

    public AdaptiveTextGroup(Context context) {
        this(context, null);
    }

    public AdaptiveTextGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdaptiveTextGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // init runs after readAttributes and sets limitRows to 2 again, so after construction only
        // setLimitRows or setLimitRowsCount change it.
        readAttributes(context, attrs, defStyle);
        init();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Logger.logInfo(TAG, "onMeasure.");
        // AT_MOST and UNSPECIFIED passes leave width at its previous value.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            int preWidth = this.width;
            this.width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft()
                    - getPaddingRight();
            Logger.logInfo(TAG, "onMeasure: width=" + this.width);
            // Builds only on the transition from unknown (0) to known width. Later size changes do
            // not rebuild, and if setSource already built with a known width, preWidth is non-zero
            // and nothing happens here.
            if (alignMode == AdaptiveTextGroup.ADAPTIVE && preWidth == 0 && this.width != 0) {
                buildAdaptiveRows();
            }
        }
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Reads attributes by index in styleable order. Defaults are ADAPTIVE, END, 1 column and 2
        // rows.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AdaptiveTextGroup, defStyle, 0);
        setAlignMode(ta.getInt(0, ADAPTIVE));
        setPaddingMode(ta.getInt(1, END));
        setColumns(ta.getInt(2, 1));
        setLimitRows(ta.getInt(3, 2));
        // Size and color are kept as resource ids and resolved per item in createItemView.
        setTextSize(ta.getResourceId(4, R.dimen.common_title_normal));
        setTextColor(ta.getResourceId(5, R.color.address_hotword_text_selector));
        ta.recycle();
    }

    /**
     * Takes a raw List; copyItems keeps only the elements that are TextItem instances.
     */
    public void setSource(List items) {
        // The offset moves before building, so even the first fixed build starts at random +
        // columns*limitRows.
        startOffset += (columns * limitRows);
        Logger.logInfo(TAG, "setSource");
        copyItems(items);
        Logger.logInfo(TAG, "" + this.items.size());
        // Drops the old rows so each call rebuilds from scratch.
        removeAllViews();
        if (this.alignMode == VERTICAL_ALIGN) {
            buildFixedRows();
        } else if (this.alignMode == ADAPTIVE && width != 0) {
            buildAdaptiveRows();
        }
    }


    private void init() {
        setOrientation(VERTICAL);
        items = new ArrayList<TextItem>();

        limitRows = 2;
        startOffset = randomOffset();
        // One value serves as padding inside each item, as the gap between items and as the top
        // margin between rows.
        itemSpacing = (int) getResources().getDimension(
                R.dimen.common_s);
    }

    private void buildFixedRows() {
        // Only full rows are produced; see computeRowCount.
        int rowCount = computeRowCount();
        TextView item;
        int index = 0;

        for (int i = 0; i < rowCount; i++) {
            LinearLayout row = createRowLayout();
            for (int j = 0; j < columns; j++) {
                // Wraps modulo the item count, so items can repeat. With 5 items, 2 columns, 2
                // rows and offset 7, the cells get indices 2, 3, 4 and 0.
                index = (startOffset + (columns * i + j)) % items.size();
                item = createItemView();
                item.setText(items.get(index).getText());
                // onClick reads this index back to find the item.
                item.setTag(index);
                item.setGravity(Gravity.CENTER);
                item.setOnClickListener(this);
                LayoutParams llp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                // Zero width with weight 1 splits the row evenly among its cells.
                llp.width = 0;
                llp.weight = 1;
                // Spacing goes only between cells, not before the first one.
                if (j != 0) {
                    llp.leftMargin = itemSpacing;
                }
                item.setLayoutParams(llp);
                row.addView(item);
            }
            this.addView(row);
        }
    }

    /**
     * if all items can be display in the bounds, auto-calculate the visible item
     * size and rows
     */
    private void buildAdaptiveRows() {
        TextView item;

        int margin = 0;
        LinearLayout currentLineView = null;
        int tempWidthLen = 0;
        int i;
        for (i = 0; i < items.size(); i++) {
            item = createItemView();
            item.setText(items.get(i).getText());
            item.setTag(i);
            item.setOnClickListener(this);
            LayoutParams llp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            item.setLayoutParams(llp);

            int hotWordLength = (int) (item.getPaint().measureText(items.get(i).getText()));
            // Text width plus left and right padding (itemSpacing each), matching the padding set
            // in createItemView.
            int requestLen = hotWordLength + itemSpacing * 2;
            Logger.logInfo(TAG, "i = " + i);

            // tempWidthLen is the space left in the current row, and a following item also needs
            // itemSpacing as its left margin. It starts at 0, so the first item always opens a
            // row. Example: width 300, spacing 10 and text widths 80, 60, 70 give requestLen
            // values 100, 80 and 90. The first item opens a row and leaves 200. The second needs
            // 90, fits and leaves 110. The third needs 100, fits and leaves 10.
            if (tempWidthLen < (requestLen + itemSpacing)) {
                switch (paddingMode) {
                    case END:
                        Logger.logInfo(TAG, "end");
                        if (currentLineView != null) {
                            Logger.logInfo(TAG, "i1");
                            View fixedItem = null;
                            // The row being closed ends with item i-1; END mode stretches it by
                            // weight to take the row's leftover width.
                            fixedItem = currentLineView.findViewWithTag(i - 1);

                            if (fixedItem != null) {
                                Logger.logInfo(TAG, "i2");
                                LayoutParams tempLlp = (LinearLayout.LayoutParams) fixedItem.getLayoutParams();
                                tempLlp.width = 0;
                                tempLlp.weight = 1;
                            }
                        }
                        break;
                    case START:

                        break;
                    case MIDDLE:

                        break;
                }

                // Once limitRows rows exist, the remaining items are not shown at all.
                if (getChildCount() >= limitRows) {
                    Logger.logInfo(TAG, "ii1");
                    return;
                }
                currentLineView = createRowLayout();
                currentLineView.addView(item);
                this.addView(currentLineView);
                // The first item of a row has no left margin, so only its own width is subtracted.
                tempWidthLen = width - requestLen;
                Logger.logInfo(TAG, "3: surplusLen=" + tempWidthLen);
            } else {
                margin = itemSpacing;
                LayoutParams tempLlp = (LinearLayout.LayoutParams) item.getLayoutParams();
                tempLlp.setMargins(margin, 0, 0, 0);

                // The very last item is stretched to fill the rest of its row.
                if (i == items.size() - 1) {
                    Logger.logInfo(TAG, "padding last one");
                    tempLlp.width = 0;
                    tempLlp.weight = 1;
                }
                currentLineView.addView(item);
                // Subtracts the item and its left margin.
                tempWidthLen = tempWidthLen - requestLen - itemSpacing;
                Logger.logInfo(TAG, "4: surplusLen=" + tempWidthLen);
            }
        }
    }

    /**
     * Floor division drops a partial last row, and the result is capped at limitRows. For example,
     * 7 items in 3 columns give 2 rows, and null items give 0.
     */
    private int computeRowCount() {
        int count = (items != null ? items.size() : 0);
        int rows = count / this.columns;

        return rows >= limitRows ? limitRows : rows;
    }

    private LinearLayout createRowLayout() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams lp = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);


        // Checks the child count before this row is added, so only rows after the first get a top
        // gap.
        if (this.getChildCount() > 0) {
            lp.setMargins(0, itemSpacing, 0, 0);
        }
        row.setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_app_bg));

        row.setLayoutParams(lp);
        return row;
    }


    private TextView createItemView() {

        TextView item = new TextView(getContext());
        item.setTextColor(SkinLoader.getInstance().getColorStateList(textColor));
        // The dimension resolves to pixels and is applied in PX units, so it is not scaled again.
        item.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(textSize));
        item.setBackgroundDrawable(SkinLoader.getInstance().getDrawable(R.drawable.address_searchlist_headerview_bg_selector));
        item.setGravity(Gravity.CENTER);
        item.setPadding(itemSpacing, itemSpacing, itemSpacing, itemSpacing);
        return item;
    }

    public void setAlignMode(@AlignMode int alignMode) {
        this.alignMode = alignMode;
    }

    public void setPaddingMode(@PaddingMode int paddingMode) {
        this.paddingMode = paddingMode;
    }

    public void setLimitRows(int limitRows) {
        this.limitRows = limitRows;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /**
     * Clears first, so a null or empty argument leaves the group with no items.
     */
    private void copyItems(List items) {
        if (this.items.size() > 0) {
            this.items.clear();
        }
        if (items != null && items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) instanceof TextItem) {
                    this.items.add((TextItem) items.get(i));
                }
            }
        }
    }

    private int randomOffset() {
        return (int) (Math.random() * 100);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Same effect as setLimitRows. Neither setter rebuilds the rows; the value applies on the next
     * build.
     */
    public void setLimitRowsCount(int rows) {
        this.limitRows = rows;
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() != null && v.getTag() instanceof Integer
                && itemClickListener != null) {
            Integer index = Integer.class.cast(v.getTag());
            // The tag is an index into items; the modulo keeps the lookup within the current list
            // size.
            TextItem item = items.get(index % items.size());
            itemClickListener.onItemClick(item);
        }
    }

}
