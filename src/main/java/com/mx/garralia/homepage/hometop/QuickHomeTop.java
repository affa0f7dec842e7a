/*
 * Fills the frame with one MxHomeSearchPanel that spans the full width at its own height.
 */
package com.mx.garralia.homepage.hometop;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.mx.garralia.R;
import com.mx.brisarex.utils.BitmapUtils;

/**
 * Top of the first home page, above the quick dial: the search bar (id quick_search_bar).
 */
public class QuickHomeTop extends FrameLayout {

    public QuickHomeTop(Context context) {
        super(context);
        init(context);
    }

    public QuickHomeTop(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        MxHomeSearchPanel searchPanel = new MxHomeSearchPanel(context);
        searchPanel.setId(R.id.quick_search_bar);
        // Padding of 16 dp goes on the left, top and right; the bottom gets none.
        int padding = BitmapUtils.dpToPx(context, 16.0F);
        searchPanel.setPadding(padding, padding, padding, 0);
        addView(searchPanel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
