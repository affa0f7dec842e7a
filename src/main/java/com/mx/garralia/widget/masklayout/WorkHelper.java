package com.mx.garralia.widget.masklayout;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps the open row of a list of {@link MaskLayout}s: at most one row is open, opening another
 * closes it, and recycled row views show the state of the position they are bound to.
 */
public class WorkHelper {
    /** Position value meaning that no row is open. */
    public static final int INVALID_POSITION = -1;

    private final MaskController mController;
    private int mOpenPosition = INVALID_POSITION;
    /** Bound layouts and the position each currently shows. */
    private final Map<MaskLayout, PositionTracker> mTrackers = new WeakHashMap<>();

    public WorkHelper(MaskController controller) {
        mController = controller;
    }

    /**
     * Attaches the row view at position; call from onBindViewHolder.
     */
    public void bind(View itemView, int position) {
        View view = itemView.findViewById(mController.getSwipeViewId(position));
        if (!(view instanceof MaskLayout)) {
            return;
        }
        MaskLayout layout = (MaskLayout) view;
        PositionTracker tracker = mTrackers.get(layout);
        if (tracker == null) {
            tracker = new PositionTracker();
            mTrackers.put(layout, tracker);
            layout.addMaskListener(tracker);
        }
        tracker.position = position;
        if (position == mOpenPosition) {
            layout.open(false);
        } else {
            layout.close(false);
        }
    }

    /**
     * Closes every open row.
     */
    public void closeAllItems() {
        mOpenPosition = INVALID_POSITION;
        for (MaskLayout layout : new ArrayList<>(mTrackers.keySet())) {
            layout.close(true);
        }
    }

    /**
     * The open position, or {@link #INVALID_POSITION} when none is open.
     */
    public List<Integer> getOpenItems() {
        return Collections.singletonList(mOpenPosition);
    }

    private void closeAllExcept(MaskLayout keep) {
        for (MaskLayout layout : new ArrayList<>(mTrackers.keySet())) {
            if (layout != keep) {
                layout.close(true);
            }
        }
    }

    private class PositionTracker implements MaskLayout.MaskLayoutListener {
        int position = INVALID_POSITION;

        @Override
        public void onStartOpen(MaskLayout maskLayout) {
            closeAllExcept(maskLayout);
        }

        @Override
        public void onOpen(MaskLayout maskLayout) {
            mOpenPosition = position;
            closeAllExcept(maskLayout);
        }

        @Override
        public void onStartClose(MaskLayout maskLayout) {
        }

        @Override
        public void onClose(MaskLayout maskLayout) {
            if (mOpenPosition == position) {
                mOpenPosition = INVALID_POSITION;
            }
        }

        @Override
        public void onUpdate(MaskLayout maskLayout, int leftOffset, int topOffset) {
        }

        @Override
        public void onHandRelease(MaskLayout maskLayout, float xvel, float yvel) {
        }
    }
}
