package com.mx.garralia.history;

import com.mx.garralia.R;

import android.view.View;

/**
 * Remembers which list position each history row view shows and how far down the list the user
 * got (reported when the history page closes).
 */
public class HistoryItemTracker {
    private static int sDeepestPosition = -1;

    public static void track(View itemView, int position) {
        itemView.setTag(R.id.history_info_container, position);
        if (position > sDeepestPosition) {
            sDeepestPosition = position;
        }
    }

    /**
     * The position last bound to the row view, or -1.
     */
    public static int getPosition(View itemView) {
        Object tag = itemView.getTag(R.id.history_info_container);
        return tag instanceof Integer ? (Integer) tag : -1;
    }

    public static int getDeepestPosition() {
        return sDeepestPosition;
    }

    public static void reset() {
        sDeepestPosition = -1;
    }
}
