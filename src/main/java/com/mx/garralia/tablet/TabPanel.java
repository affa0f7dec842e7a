/*
 * Builds the strip once in init(), then keeps a row of tab views and one selected index in step as
 * tabs are added, removed or tapped. selectedIndex is shifted on every insert or removal so that
 * it keeps pointing at the same tab, and refreshSelection repaints every tab from it. The tap,
 * close and long-press handlers look up their tab's position when clicked, because positions shift
 * as other tabs come and go.
 */
package com.mx.garralia.tablet;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.R;

/**
 * The tablet tab strip: a scrolling row of tabs (icon, title, close button) followed by a "+"
 * button. The selected tab is highlighted; taps, long presses, closes and "+" go to the listener.
 */
public class TabPanel extends LinearLayout implements ITabPanel {
    private HorizontalScrollView scrollView;
    private LinearLayout tabsLayout;
    private TabPanelEventListener listener;
    /**
     * -1 while no tab is selected; otherwise a child index of tabsLayout.
     */
    private int selectedIndex = -1;
    /**
     * Pixel width given to every tab view; it is read in init() and stays 0 until then.
     */
    private int tabWidth;

    public TabPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    @Override
    public void setTabPanelEventListener(TabPanelEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void init() {
        // The guard makes later init() calls only repaint the selection instead of adding a second
        // scroll view and "+" button.
        if (tabsLayout == null) {
            tabWidth = getResources().getDimensionPixelSize(R.dimen.tb_tab_width);
            scrollView = new HorizontalScrollView(getContext());
            scrollView.setHorizontalScrollBarEnabled(false);
            tabsLayout = new LinearLayout(getContext());
            tabsLayout.setOrientation(HORIZONTAL);
            scrollView.addView(tabsLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // Zero width with weight 1 lets the scrolling row take all the width the "+" button
            // leaves.
            addView(scrollView, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

            ImageView addButton = new ImageView(getContext());
            addButton.setId(R.id.tab_panel_add);
            addButton.setImageResource(R.drawable.tablet_tab_add);
            addButton.setScaleType(ImageView.ScaleType.CENTER);
            addButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAddNewTab();
                    }
                }
            });
            addView(addButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        refreshSelection();
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public int getTabCount() {
        // 0 until init() has built the row.
        return tabsLayout == null ? 0 : tabsLayout.getChildCount();
    }

    @Override
    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    public void addTab(String title, boolean active, int index) {
        // addTab may come before init(); building the strip first keeps tabsLayout from being null
        // below.
        if (tabsLayout == null) {
            init();
        }
        // Clamps the position to 0..count, so an index past the end appends: index 9 with 3 tabs
        // inserts at 3, and -2 inserts at 0.
        int at = Math.max(0, Math.min(index, getTabCount()));
        View tab = createTab(title);
        tabsLayout.addView(tab, at, new LayoutParams(tabWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        // An insert at or before the selected tab pushes it right. For example, with selected 2
        // and an insert at 1, the selection becomes 3, which is still the same tab.
        if (selectedIndex >= at) {
            selectedIndex++;
        }
        // The first tab added to an empty strip (selectedIndex -1) becomes selected even when
        // active is false.
        if (active || selectedIndex < 0) {
            selectedIndex = at;
            scrollToTab(at);
        }
        refreshSelection();
    }

    @Override
    public void removeTab(int index, boolean animate) {
        // Out-of-range indices are ignored.
        if (index < 0 || index >= getTabCount()) {
            return;
        }
        final View tab = tabsLayout.getChildAt(index);
        if (animate) {
            // startViewTransition keeps the removed view drawn until endViewTransition runs in the
            // fade's end action. This lets removeViewAt below run at once while the fade still
            // shows.
            tabsLayout.startViewTransition(tab);
            tab.animate().alpha(0f).setDuration(150).withEndAction(new Runnable() {
                @Override
                public void run() {
                    tabsLayout.endViewTransition(tab);
                }
            }).start();
        }
        tabsLayout.removeViewAt(index);
        // Removing an earlier tab shifts the selection left onto the same tab. Removing the
        // selected tab selects the one that took its place, or the new last tab. For example, with
        // 5 tabs and selected 4, removing 4 selects 3. When the only tab goes, count-1 gives -1.
        if (index < selectedIndex) {
            selectedIndex--;
        } else if (index == selectedIndex) {
            selectedIndex = Math.min(index, getTabCount() - 1);
        }
        refreshSelection();
    }

    @Override
    public void updateTabTitle(String title, int index) {
        if (index >= 0 && index < getTabCount()) {
            // Works only for children made by createTab, which gives the title view this id.
            TextView titleView = (TextView) tabsLayout.getChildAt(index).findViewById(R.id.tab_title);
            titleView.setText(title);
        }
    }

    @Override
    public void updateTabIcon(Bitmap icon, int index) {
        if (index >= 0 && index < getTabCount()) {
            ImageView iconView = (ImageView) tabsLayout.getChildAt(index).findViewById(R.id.tab_icon);
            if (icon != null) {
                iconView.setImageBitmap(icon);
            } else {
                // A null icon restores the placeholder image that createTab starts with.
                iconView.setImageResource(R.drawable.max_browse_title_icon_earth);
            }
        }
    }

    private View createTab(String title) {
        final LinearLayout tab = new LinearLayout(getContext());
        tab.setOrientation(HORIZONTAL);
        tab.setGravity(Gravity.CENTER_VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.common_s);
        tab.setPadding(padding, 0, padding, 0);

        ImageView icon = new ImageView(getContext());
        icon.setId(R.id.tab_icon);
        icon.setImageResource(R.drawable.max_browse_title_icon_earth);
        tab.addView(icon);

        TextView titleView = new TextView(getContext());
        titleView.setId(R.id.tab_title);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setText(title);
        titleView.setPadding(padding, 0, padding, 0);
        tab.addView(titleView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        ImageView close = new ImageView(getContext());
        close.setId(R.id.tab_close);
        close.setImageResource(R.drawable.tablet_tab_close);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time because other inserts or removals may have
                // moved this tab; -1 means the tab has already left the row.
                int index = tabsLayout.indexOfChild(tab);
                // The strip drops the tab only when the listener returns true; otherwise the tab
                // stays.
                if (listener != null && index >= 0 && listener.onRemoveTab(index)) {
                    removeTab(index, true);
                }
            }
        });
        tab.addView(close);

        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = tabsLayout.indexOfChild(tab);
                if (index < 0) {
                    return;
                }
                // changed is taken before selectedIndex is overwritten, so the listener learns
                // whether a different tab was chosen.
                boolean changed = index != selectedIndex;
                selectedIndex = index;
                refreshSelection();
                if (listener != null) {
                    listener.onTabChange(index, changed);
                }
            }
        });
        tab.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int index = tabsLayout.indexOfChild(tab);
                if (listener != null && index >= 0) {
                    listener.onTabLongClick(index);
                }
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
        return tab;
    }

    /**
     * Sets the selected state and background of every tab from selectedIndex; it does nothing
     * before init().
     */
    private void refreshSelection() {
        if (tabsLayout == null) {
            return;
        }
        for (int i = 0; i < tabsLayout.getChildCount(); i++) {
            View tab = tabsLayout.getChildAt(i);
            tab.setSelected(i == selectedIndex);
            tab.setBackgroundResource(i == selectedIndex ? R.color.tablet_tab_selected_bg : R.color.tablet_tab_bg);
        }
    }

    private void scrollToTab(final int index) {
        // Posted so the scroll runs after layout, when the tab's getLeft() is known. The bounds
        // check covers tabs removed before the post runs.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                if (index < tabsLayout.getChildCount()) {
                    scrollView.smoothScrollTo(tabsLayout.getChildAt(index).getLeft(), 0);
                }
            }
        });
    }
}
