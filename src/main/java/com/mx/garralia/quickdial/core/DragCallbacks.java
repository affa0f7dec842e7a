package com.mx.garralia.quickdial.core;

import android.view.View;

/**
 * The interfaces of the quick-dial drag and drop: the layout a drag starts from, the views a drag
 * can be dropped on, and the listener told when a cell asks to be deleted.
 */
public final class DragCallbacks {

    private DragCallbacks() {
    }

    /**
     * A layout that items are dragged out of. It keeps the drag info (the item of the dragged view)
     * and is told how the drop ended.
     */
    public interface DragSource {
        void setDragInfo(Object dragInfo);

        Object getDragInfo();

        /**
         * @param target  the view the item was dropped on, null when it was dropped on nothing
         * @param success whether the target took the drop
         */
        void onDropCompleted(View target, boolean success);

        /** True for the grid inside an open folder. */
        boolean isFolderSource();

        /** Whether views of this source take drops right now. */
        boolean canAcceptDrop();
    }

    /**
     * A view a dragged item can be dropped on. x and y are the touch point in the target's
     * coordinates, xOffset and yOffset the touch point inside the dragged view.
     */
    public interface DropTarget {
        void onDragEnter(DragSource source, View dragView, int x, int y, int xOffset, int yOffset, Object dragInfo);

        void onDragOver(DragSource source, View dragView, int x, int y, int xOffset, int yOffset, Object dragInfo);

        void onDragExit(DragSource source, View dragView, int x, int y, int xOffset, int yOffset, Object dragInfo);

        void onDrop(DragSource source, View dragView, int x, int y, int xOffset, int yOffset, Object dragInfo);

        boolean acceptDrop(DragSource source, View dragView, int x, int y, int xOffset, int yOffset, Object dragInfo);
    }

    /**
     * Told when a cell was deleted by its delete button or emptied, so the item is removed.
     */
    public interface OnDeleteRefreshListener {
        void deleteDragItem(View view);
    }
}
