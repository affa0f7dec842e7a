/*
 * Builds the home search bar in code as a horizontal row: a fixed-size search icon, then a hint
 * that takes the rest of the width. The row is its own click listener, so a tap anywhere on it
 * sends a statistic and asks SearchPageLauncher to show the search page at the icon's x position
 * on screen.
 */
package com.mx.garralia.homepage.hometop;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.address.SearchPageLauncher;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.brisarex.utils.BitmapUtils;

/**
 * The search bar of the home pages: a search icon and a hint. A tap opens the search page, which
 * grows out of the search icon.
 */
public class MxHomeSearchPanel extends LinearLayout implements View.OnClickListener {

    private ImageView searchIcon;

    public MxHomeSearchPanel(Context context) {
        super(context);
        init(context);
    }

    public MxHomeSearchPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The icon is a 40 dp square, turned into pixels for the screen's density.
        int size = BitmapUtils.dpToPx(context, 40.0F);
        searchIcon = new ImageView(context);
        searchIcon.setId(R.id.home_search_icon);
        searchIcon.setImageResource(R.drawable.address_search_icon);
        addView(searchIcon, new LayoutParams(size, size));
        TextView hint = new TextView(context);
        hint.setText(R.string.home_search_hint);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        hint.setSingleLine(true);
        // Width 0 with weight 1 makes the hint fill what the icon leaves, and single-line text
        // keeps the bar one row high.
        addView(hint, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        setOnClickListener(this);
    }

    /** Left edge of the search icon on screen. */
    public int getXOfSearchIcon() {
        int[] location = new int[2];
        searchIcon.getLocationOnScreen(location);
        return location[0];
    }

    @Override
    public void onClick(View v) {
        // Only an activity context can launch the search page; with any other context a tap does
        // nothing, not even the report.
        if (getContext() instanceof FragmentActivity) {
            StatsReporter.report("home_search_bar_click");
            SearchPageLauncher.getInstance().showAt((FragmentActivity) getContext(), getXOfSearchIcon());
        }
    }
}
