package com.mx.garralia.main;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mx.brisarex.utils.BitmapUtils;

/**
 * A thin bar over the bottom of the home page with a spinner and a line of text, e.g. while data
 * is imported.
 */
public class BrowserTip extends LinearLayout {

    /** The text of the tip; set by whoever shows it. */
    public final TextView textView;

    public BrowserTip(Context context) {
        this(context, null);
    }

    public BrowserTip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = BitmapUtils.dpToPx(context, 8.0F);
        setPadding(padding * 2, padding, padding * 2, padding);
        setBackgroundColor(Color.argb(0xcc, 0x20, 0x20, 0x20));
        int size = BitmapUtils.dpToPx(context, 20.0F);
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        addView(progressBar, new LayoutParams(size, size));
        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        lp.leftMargin = padding;
        addView(textView, lp);
    }
}
