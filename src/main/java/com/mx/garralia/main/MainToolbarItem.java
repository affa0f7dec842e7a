package com.mx.garralia.main;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * One button of the home toolbar (home, notes, user centre); the selected one is drawn bold and
 * opaque, the others dimmed.
 */
public class MainToolbarItem extends TextView {

    private static final float DESELECTED_ALPHA = 0.5f;

    public MainToolbarItem(Context context) {
        this(context, null);
    }

    public MainToolbarItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void select() {
        setSelected(true);
        setAlpha(1f);
        setTypeface(null, Typeface.BOLD);
    }

    public void deselect() {
        setSelected(false);
        setAlpha(DESELECTED_ALPHA);
        setTypeface(null, Typeface.NORMAL);
    }
}
