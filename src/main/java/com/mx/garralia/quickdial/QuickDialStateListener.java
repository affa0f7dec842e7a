/*
 * Callbacks reporting quick-dial layout changes, data refreshes, and the item count.
 */
package com.mx.garralia.quickdial;

public interface QuickDialStateListener {
    public void onLayoutChanged();
    public void onDataRefresh();
    public int  getItemCount();
}
