package com.mx.garralia.quickdial.core;

import android.view.MotionEvent;
import android.view.View;

import com.mx.garralia.quickdial.QuickDialItem;

import java.util.Map;

/**
 * What the drag layout and the cells ask of the quick-dial layer of one workspace: folder state,
 * storing new positions, making and dissolving folders.
 */
public interface DragEventListener {

    /** Touch down on the drag layout; true when the layer consumed it (closing a folder). */
    boolean handleQuickDialEvent(MotionEvent ev);

    boolean getIsFolderLayoutDisplay();

    /** True while the open folder is already closing. */
    boolean isFolderDismissable();

    /** Closes the open folder (animated when true). */
    void closeFolder(boolean animate);

    void setUpdateDataAfterDrop(boolean updateDataAfterDrop);

    void setDragSource(DragCallbacks.DragSource dragSource);

    /** A dragged view put back at the end of the grid; fromFolder when it left a folder. */
    void onItemHover(View view, boolean fromFolder);

    /** Stores the new index of each item (keyed by item). */
    void updatePositions(Map<Object, Integer> positions);

    void updatePosition(Object item, int position);

    /** Stores the positions of every cell of the layout. */
    void refreshLayout(DragCellLayout layout);

    /** A view dragged out of the open folder into the grid. */
    void onDragOutRefreshFolder(View view);

    void createNewFolder(DragItemView toView, DragItemView fromView, QuickDialItem folderItem);

    /** Turns the open folder into its last item. */
    void deleteFolder(QuickDialItem lastItem);

    void refreshFolderState();
}
