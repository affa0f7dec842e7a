/*
 * Appends rows to a vertical LinearLayout and follows each with a separator view; a row is either
 * built here from an icon, a title and a right-hand value, or supplied by the caller. Every path
 * ends in addRow, which tags the row with its id as an Integer, gives it a white background if it
 * has none, and sets a click listener that reports that id. updateItem later finds the row by that
 * tag and rewrites the view with id R.id.rightstr inside it.
 */
package com.mx.garralia.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.R;

/**
 * Vertical list of settings-like rows. Each row carries its id as view tag (Integer), which is
 * also what {@link OnItemClickListener#onItemClick} and {@link #updateItem} use. Rows added with
 * style {@link #STYLE_GROUP_END} close a group: a wide gap follows them instead of a thin divider.
 */
public class SimpleList extends LinearLayout {
    /**
     * Any style other than STYLE_GROUP_END, including values not defined here, gets the thin
     * divider.
     */
    public static final int STYLE_NORMAL = 0;
    public static final int STYLE_GROUP_END = 2;

    private OnItemClickListener mListener;

    public SimpleList(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public SimpleList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    /** Icon, title and a value on the right (R.id.rightstr). */
    public void addItem(int iconRes, String title, String rightText, int id) {
        addItem(iconRes, title, rightText, id, STYLE_NORMAL);
    }

    public void addItem(int iconRes, String title, String rightText, int id, int style) {
        addRow(buildRow(iconRes, title, rightText), id, style);
    }

    /** Title from a string resource and a value on the right. */
    public void addItem(int titleRes, String value, int id) {
        addItem(titleRes, value, id, STYLE_NORMAL);
    }

    public void addItem(int titleRes, String value, int id, int style) {
        addRow(buildRow(0, getResources().getString(titleRes), value), id, style);
    }

    /** A caller-built row. */
    public void addItem(View view, int id) {
        addItem(view, id, STYLE_NORMAL);
    }

    public void addItem(View view, int id, int style) {
        addRow(view, id, style);
    }

    /**
     * Sets the right-hand value of the row with this id; rows without one are left alone.
     */
    public void updateItem(int id, String value) {
        // The int is boxed to an Integer, which equals the tag addRow stored; with duplicate ids
        // only the first row found is updated, and an unknown id does nothing.
        View row = findViewWithTag(id);
        if (row != null) {
            View valueView = row.findViewById(R.id.rightstr);
            if (valueView instanceof TextView) {
                ((TextView) valueView).setText(value);
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    /**
     * In the row built here, the title has weight 1 and so takes the free width, pushing the
     * single-line value to the right edge; the value view gets R.id.rightstr so that updateItem
     * can find it.
     */
    private View buildRow(int iconRes, String title, String rightText) {
        Context context = getContext();
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(52));
        row.setPadding(dp(16), 0, dp(16), 0);
        // iconRes 0 means no icon, which the string-resource addItem overloads always pass.
        if (iconRes != 0) {
            ImageView icon = new ImageView(context);
            icon.setImageResource(iconRes);
            LayoutParams iconParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            iconParams.rightMargin = dp(12);
            row.addView(icon, iconParams);
        }
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(getResources().getColor(R.color.common_text_black_dark));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.addView(titleView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView valueView = new TextView(context);
        valueView.setId(R.id.rightstr);
        valueView.setSingleLine(true);
        valueView.setEllipsize(TextUtils.TruncateAt.END);
        valueView.setText(rightText);
        valueView.setTextColor(getResources().getColor(R.color.common_text_black_caption));
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        row.addView(valueView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    private void addRow(final View row, final int id, int style) {
        row.setTag(id);
        // A caller-built row keeps its own background; only rows without one get white.
        if (row.getBackground() == null) {
            row.setBackgroundColor(getResources().getColor(R.color.white));
        }
        // Replaces any click listener already set on a caller-built row, so clicks on the row
        // always go to mListener with this id.
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onItemClick(v, id);
                }
            }
        });
        // Caller params are kept only if they are LinearLayout params; rows with no params or
        // another layout's params get full width and wrapped height.
        if (row.getLayoutParams() instanceof LayoutParams) {
            addView(row);
        } else {
            addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // A separator follows every row, the last one included: after STYLE_GROUP_END it is a 12
        // dp gap in the app background colour, otherwise a divider of common_divider_height.
        View separator = new View(getContext());
        int height;
        if (style == STYLE_GROUP_END) {
            height = dp(12);
            separator.setBackgroundColor(getResources().getColor(R.color.common_app_bg));
        } else {
            height = getResources().getDimensionPixelSize(R.dimen.common_divider_height);
            separator.setBackgroundColor(getResources().getColor(R.color.common_divider_bg));
        }
        addView(separator, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int id);
    }
}
