/*
 * Tablet home search bar: a frame that inflates its own layout and, when tapped, opens the search
 * page through SearchPageLauncher, but only while a TabletBrowserFragment fills the activity
 * content.
 */
package com.mx.garralia.tablet;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.mx.garralia.R;
import com.mx.garralia.address.SearchPageLauncher;
import com.mx.garralia.analytics.StatsReporter;

public class TabletSearchPanel extends FrameLayout {

    private final String logTag = "TabletSearchPanel";

    public TabletSearchPanel(Context context) {
        super(context);
        initView();
    }

    public TabletSearchPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public TabletSearchPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // The host context must be a FragmentActivity, since the click handler casts it to reach
        // the support fragment manager.
        View rootView = inflate(getContext(), R.layout.tablet_search_panel_layout, this);
        rootView.findViewById(R.id.tablet_search_container).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = ((FragmentActivity) getContext()).getSupportFragmentManager();
                Fragment fragment = fm.findFragmentById(android.R.id.content);
                if (fragment instanceof TabletBrowserFragment) {//进入搜索
                    SearchPageLauncher.getInstance().showAtPosition((FragmentActivity) getContext());
                }
                // The tap is reported as home_address_panel whether or not the search page was
                // opened.
                StatsReporter.report("home_address_panel");
            }
        });
    }
}
