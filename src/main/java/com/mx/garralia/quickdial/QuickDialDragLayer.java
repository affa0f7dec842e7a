/*
 * Serves as the abstract drop-target layer for a quick-dial grid: it routes touches against an
 * optional folder overlay, persists item order through QuickDialManager, and creates and dissolves
 * folders in both the views and QuickDialDbUtils. The host DragLayerLayout and the folder overlay
 * are injected through setters, while the subclass supplies cellLayout and refreshFolderState.
 * draggedView holds the folder icon opened most recently, which lets onDragOutRefreshFolder and
 * deleteFolder find the folder that an item left. workspaceNum and the cell scroll mode go with
 * every position update so that positions are computed for the right workspace.
 */
package com.mx.garralia.quickdial;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.mx.garralia.R;
import com.mx.garralia.homepage.homemainview.HomeScrollView;
import com.mx.garralia.quickdial.core.DragCallbacks;
import com.mx.garralia.quickdial.core.DragCellLayout;
import com.mx.garralia.quickdial.core.DragEventListener;
import com.mx.garralia.quickdial.core.DragItemView;
import com.mx.garralia.quickdial.core.DragLayerLayout;
import com.mx.garralia.quickdial.core.QuickDialConfig;
import com.mx.garralia.widget.IViewGroupState;
import com.mx.brisarex.utils.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class QuickDialDragLayer extends FrameLayout implements
        View.OnClickListener, DragCallbacks.OnDeleteRefreshListener, DragCallbacks.DropTarget,
        DragEventListener, IViewGroupState {

	private final static String LOG_TAG = "QuickDialDragLayer";

	/**
	 * Host layout that performs hit testing, drag sources and drag ending; most methods here
	 * dereference it, so it must be set before events arrive.
	 */
	protected DragLayerLayout dragLayerLayout = null;

	protected MxQuickDialDragFolder folderLayout = null;

	/**
	 * Folder icon whose folder was opened last through showFolderForView; it is cleared once that
	 * folder is dissolved or emptied.
	 */
	protected View draggedView = null;

	protected DragCellLayout cellLayout = null;

	/**
	 * Set to true when a drag empties a folder and its row is removed.
	 */
	protected boolean updateDataAfterDrop = false;

	protected boolean showing = false;

	/**
	 * Passed to every position update and to computePosition, so that indices are mapped within
	 * this workspace.
	 */
	protected int workspaceNum = 0;

	protected QuickDialScrollView scrollContainer = null;

	public QuickDialDragLayer(Context context) {
		super(context);
	}

	public QuickDialDragLayer(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	public QuickDialDragLayer(Context context, AttributeSet attributeSet,
			int style) {
		super(context, attributeSet, style);
	}

	/**
	 * The cell layout is passed on as it stands at this call, so a subclass should assign
	 * cellLayout before injecting the host.
	 */
	public void setDragLayerLayout(DragLayerLayout layer) {
		dragLayerLayout = layer;
		dragLayerLayout.setDragCellLayer(cellLayout);
	}

	public void setFolderLayer(MxQuickDialDragFolder folderLayer) {
		folderLayout = folderLayer;
	}

	public DragCellLayout getDragCellLayer() {
		return cellLayout;
	}

	@Override
	public boolean handleQuickDialEvent(MotionEvent ev) {

		int myEventX = (int) ev.getX();
		int myEventY = (int) ev.getY();
		// While a folder is shown, only the up event outside it is consumed: it resets the folder
		// grid to the normal state and returns true. Other events outside the folder return false.
		if (getIsFolderLayoutDisplay()) {
			if (!folderLayout.containsPoint(myEventX, myEventY)) {
				if (ev.getAction() == MotionEvent.ACTION_UP) {
					folderLayout.getFolderCellLayout().setUpdateState(DragCellLayout.STATE_NORMAL);
					if (!isFolderDismissable()) {
						folderLayout.closeFolder(true);
					}
					return 	true;
				}
					return false;
			} else {
				// A touch inside the folder but outside the name field ends an active rename and
				// saves the name on the open folder icon.
				if (!dragLayerLayout.isPointInsideView(
						folderLayout.getFolderNameEdit(), myEventX, myEventY)
						&& folderLayout.isEditingName() )
					folderLayout.saveFolderName(draggedView);
				return false;
			}

		} else {
			DragCallbacks.DropTarget childView = dragLayerLayout.findDropTargetAt(
					dragLayerLayout, myEventX, myEventY);
			// With no folder shown, a touch that lands on anything but an item view resets the
			// main grid's update state to normal.
			if (childView != null && childView instanceof MxQuickItemView) {
				Logger.logDebug(LOG_TAG, "childView:"
						+ childView.getClass().getSimpleName());
			} else {
				getDragCellLayer().setUpdateState(DragCellLayout.STATE_NORMAL);
			}
		}
		return false;
	}

	@Override
	public boolean getIsFolderLayoutDisplay() {
		// With no folder layer set, no folder is displayed.
		return folderLayout != null && folderLayout.getIsFolderLayoutDisplay();
	}

	@Override
	public boolean isFolderDismissable() {
		return folderLayout == null || folderLayout.isClosable();
	}

	/**
	 * Open an item as a folder.
	 */
	public void showFolderForView(View v, DragCellLayout.LayoutParams lp, int index,
			boolean flag) {
		dragLayerLayout.clearDragSource();
		draggedView = v;
		folderLayout.openFolder(v, true);
	}

	@Override
	public void closeFolder(boolean animate) {
		if (folderLayout != null)
			folderLayout.closeFolder(animate);
	}

	@Override
	public void onItemHover(View v, boolean in) {

	}

	@Override
	public void updatePositions(Map<Object, Integer> map) {

		Logger.logDebug(LOG_TAG, "updatePositions");
		QuickDialManager.getInstance().updatePositionsAsync(getContext(), map, workspaceNum,
				dragLayerLayout.isCellScrollMode());
	}

	@Override
	public void updatePosition(Object obj, int position) {

		Logger.logDebug(LOG_TAG, "updatePosition");
		QuickDialManager.getInstance().updatePosition(obj, position, workspaceNum,
				dragLayerLayout.isCellScrollMode());
	}

	@Override
	public void refreshLayout(DragCellLayout layout) {

		Logger.logDebug(LOG_TAG, "refreshLayout");

		// Each child's tag maps to its child index; for example, three children A, B, C give {A:0,
		// B:1, C:2}. A duplicate tag keeps only its last index.
		Map<Object, Integer> positions = new HashMap<Object, Integer>();
		for (int i = 0; i < layout.getChildCount(); i++) {
			View view = layout.getChildAt(i);
			positions.put(view.getTag(), Integer.valueOf(i));
			DragCellLayout.LayoutParams lp = (DragCellLayout.LayoutParams) view
					.getLayoutParams();
			// The layout params are synced to the cell slot of the new index before the order is
			// persisted.
			lp.setCellPosition(layout.getCellPosition(i));
		}
		updatePositions(positions);
		Logger.logDebug(LOG_TAG, "drop refreshLayout");
	}

	@Override
	public void setUpdateDataAfterDrop(boolean updateDataAfterDrop) {
		this.updateDataAfterDrop = updateDataAfterDrop;
	}

	@Override
	public void setDragSource(DragCallbacks.DragSource dragSource) {
		dragLayerLayout.setDragSource(dragSource);
	}

	@Override
	public void onDragOutRefreshFolder(View view) {

		Logger.logDebug(LOG_TAG, "drop onDragOutRefreshFolder:");

		if (view instanceof MxQuickItemView) {
			QuickDialItem info = (QuickDialItem) view.getTag();
			Logger.logDebug(LOG_TAG, "drop onDragOutRefreshFolder:" + info.title
					+ " position=" + info.position);
			// The dragged-out item loses its parent in the database before the folder is
			// re-evaluated.
			QuickDialDbUtils.updateParent(info.id, null);

			// refresh the open folder according to how many items remain in it
			if (null != draggedView && draggedView instanceof MxQuickItemView) {
				MxQuickItemView folderIconView = (MxQuickItemView) draggedView;
				QuickDialItem folderInfo = (QuickDialItem) draggedView.getTag();

				List<QuickDialItem> items = QuickDialManager.getInstance().loadChildren(
						folderInfo.id, 0);

				// More than one remaining child keeps the folder and redraws its icon. Exactly one
				// dissolves the folder into that child. Zero closes the folder and deletes its
				// row.
				int nFolderCount = items.size();
				if (nFolderCount > 1) {
					folderIconView.requestFolderUiUpdate();

				} else if (nFolderCount == 1) {
					deleteFolder(items.get(0));
					if (view.getParent() instanceof DragCellLayout) {
						((DragCellLayout) view.getParent()).removeView(view);
					}

				} else {
					folderLayout.closeFolder(true);
					draggedView = null;
					QuickDialDbUtils.removeById(folderInfo.id);
					updateDataAfterDrop = true;
				}
				refreshFolderState();
			}

		}
	}

	@Override
	public void createNewFolder(DragItemView toView, DragItemView fromView,
			QuickDialItem targetItem) {
		Logger.logDebug(LOG_TAG, "createNewFolder:" + targetItem.toString());

		// The new folder view takes fromView's layout params and child index, so it lands in the
		// same cell that fromView held.
		final View customView = QuickDialManager.getInstance().createItemView(this,
				R.layout.qd_dial_item, (ViewGroup) getParent(), targetItem);
		customView.setLayoutParams(fromView.getLayoutParams());
		cellLayout.addCellView(customView, cellLayout.indexOfChild(fromView));
		cellLayout.removeView(fromView);

		DragCellLayout layout = (DragCellLayout) toView.getParent();

		// A toView that has already been detached leaves only the replacement in place, and no
		// folder is opened.
		if (null == layout) {
			return;
		}

		final DragCellLayout.LayoutParams params = (DragCellLayout.LayoutParams) toView
				.getLayoutParams();
		if (layout == cellLayout) {
			// The index is read before removal, because indexOfChild returns -1 once the view is
			// gone.
			final int index = layout.indexOfChild(toView);
			layout.removeView(toView);
			((MxQuickItemView) customView).moveCellsWithAnimation(params, index,
					new DragCellLayout.CellAnimatorCallback() {

						@Override
						public void onCellAnimatorEnd() {
							// In the main grid the folder opens only after the cells have finished
							// shifting into the freed slot.
							showFolderForView(customView, params, index, true);
						}

					});
		} else {
			Logger.logDebug(LOG_TAG,
					"IconView createAndOpenFolder(view, null, 0, false);");
			// When toView sits in another layout, such as an open folder, the folder opens at
			// once, and that layout's remaining order is rewritten through refreshLayout.
			showFolderForView(customView, null, 0, false);
			layout.removeView(toView);
			refreshLayout(layout);
		}
	}

	/**
	 * Turns the open folder's icon view back into a plain item for info, the folder's last child.
	 * It expects draggedView to be that folder icon inside cellLayout.
	 */
	public void deleteFolder(QuickDialItem info) {

		Logger.logDebug(LOG_TAG, "drop deleteFolder:" + info.title);
		folderLayout.closeFolder(true);
		// The old parent id is kept before it is overwritten so that the folder's row can be
		// deleted at the end.
		long lastItemParent = info.parentId;
		info.parentId = -1;
		// update position
		int folderIndex = cellLayout.indexOfChild(draggedView);
		Logger.logDebug(LOG_TAG, "drop deleteFolder folderIndex=" + folderIndex
				+ " rowId:" + info.id);
		MxQuickItemView routeView = (MxQuickItemView) draggedView;
		routeView.setTag(info);
		routeView.setFolder(false);
		routeView.setText(info.title);
		routeView.setDeleted(info.deleted);
		routeView.setDeleteRefreshBackgroundListener(this);
		routeView.setOnLongClickListener(dragLayerLayout);
		Bitmap icon = QuickDialManager.getInstance().getIconById(String.valueOf(info.id));
		if (null != icon)
			routeView.setIcon(icon);

		routeView.setUpdateState(getDragCellLayer().getUpdateState());

		draggedView.setVisibility(View.VISIBLE);

		draggedView = null;
		folderLayout.setFolderView(null);
		// The stored position comes from the folder's index; an index of -1 results if the icon is
		// not a child of cellLayout.
		info.position = QuickDialManager.getInstance().computePosition(folderIndex,
				workspaceNum, dragLayerLayout.isCellScrollMode());
		// rebuild db data
		QuickDialDbUtils.updatePosition(info.id,
				info.position);
		QuickDialDbUtils.updateParent(info.id, null);
		QuickDialDbUtils.removeById(lastItemParent);

	}

	public ScrollView getScrollView() {
		// Returns null until a scroll container has been attached.
		return scrollContainer != null ? scrollContainer.getScrollView() : null;
	}

	public abstract void refreshFolderState();

	public void setIPullScrollView(QuickDialScrollView scrollView) {
		if (scrollView instanceof HomeScrollView) {
			Logger.logDebug("tlrk", "setHomeScrollView");
		}
		scrollContainer = scrollView;
	}

	public int getWorkspaceNum() {
		return workspaceNum;
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Only landscape and portrait are recorded, and a change to either ends any drag in
		// progress.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
				|| newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			QuickDialConfig.getInstance().setOrientation(newConfig.orientation);
			dragLayerLayout.endDrag();
		}
	}

	@Override
	public void onDragOver(DragCallbacks.DragSource source, View originalView, int originalX, int originalY, int x, int y,
			Object dragInfo) {

	}

	@Override
	public void onDragEnter(DragCallbacks.DragSource source, View originalView, int originalX, int originalY, int x, int y, Object dragInfo) {

		Logger.logDebug(LOG_TAG, "drop onDragEnter");
		// A drag from another source closes an open folder as it enters.
		if (source != null && source != this && getIsFolderLayoutDisplay()) {
			closeFolder(true);
		}
	}

	@Override
	public void onDragExit(DragCallbacks.DragSource source, View originalView, int originalX, int originalY, int x, int y, Object dragInfo) {

	}

	@Override
	public void onDrop(DragCallbacks.DragSource source, View originalView, int originalX, int originalY, int x, int y, Object dragInfo) {

	}

	@Override
	public boolean acceptDrop(DragCallbacks.DragSource source, View originalView, int originalX, int originalY, int x, int y, Object dragInfo) {

		// Every drop is accepted. For a foreign source with a folder shown, whether the folder
		// closes depends on isFolderDismissable.
		if (source != this) {
			if (getIsFolderLayoutDisplay()) {
				Logger.logDebug(LOG_TAG, "drop accept drop is folderLayout show ");
				if (!isFolderDismissable()) {
					closeFolder(true);
				}
			}
		}
		return true;
	}

	public void setQdWorkspaceNum(int dragWorkspaceNum) {
		workspaceNum = dragWorkspaceNum;
	}

	public void setShowing(boolean showing) {
		this.showing = showing;
	}
}
