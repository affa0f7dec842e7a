package com.mx.garralia.tablet;

import android.graphics.Bitmap;
import android.view.View;

/**
 * The tab strip of the tablet browser.
 */
public interface ITabPanel {

    interface TabPanelEventListener {
        /** The "+" button. */
        void onAddNewTab();

        /** A tab was tapped; needReset is true when it was not the selected one. */
        void onTabChange(int index, boolean needReset);

        /** The close button of a tab; true when the strip should drop the tab itself. */
        boolean onRemoveTab(int index);

        void onTabLongClick(int index);
    }

    void setTabPanelEventListener(TabPanelEventListener listener);

    /** Builds the strip once and refreshes how the tabs look. */
    void init();

    View getView();

    void addTab(String title, boolean active, int index);

    void removeTab(int index, boolean animate);

    void updateTabTitle(String title, int index);

    void updateTabIcon(Bitmap icon, int index);

    int getTabCount();

    int getSelectedIndex();
}
