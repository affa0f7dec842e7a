package com.mx.garralia.quickdial;

import android.widget.ScrollView;

/**
 * The scroll view a quick-dial grid sits in: the drag layer scrolls it while a drag nears its
 * edges.
 */
public interface QuickDialScrollView {

    /** Height of what sits above the grid inside the scroll view (search bar, logo). */
    int getTopHeight();

    ScrollView getScrollView();
}
