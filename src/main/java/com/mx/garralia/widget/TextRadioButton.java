package com.mx.garralia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RadioButton;

import com.mx.garralia.R;

/**
 * List row for a single choice: the text on the left, the radio mark on the right. It remembers
 * the adapter position it is bound to.
 */
public class TextRadioButton extends RadioButton {
    private int mPosition = -1;

    public TextRadioButton(Context context) {
        super(context);
        init(context);
    }

    public TextRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        TypedArray ta = context.obtainStyledAttributes(new int[]{android.R.attr.listChoiceIndicatorSingle});
        Drawable mark = ta.getDrawable(0);
        ta.recycle();
        // The mark moves from the start to the end of the row.
        setButtonDrawable(null);
        setCompoundDrawablesWithIntrinsicBounds(null, null, mark, null);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
        setMinHeight(padding * 3);
        setPadding(padding, 0, padding, 0);
        setTextColor(getResources().getColor(R.color.common_text_black_dark));
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public int getPosition() {
        return mPosition;
    }
}
