/*
 * Wraps the quick-dial drag layer in a ScrollView. After inflation it searches its descendants for
 * the first MxQuickDialDragLayer and registers itself with that layer as the scroll container.
 * Lifecycle calls are then forwarded to the layer, and drags entering from elsewhere close any
 * open folder. It also reports how far the layer sits below the scroll content's top, which is
 * used as the top height on devices that are not phones.
 */
package com.mx.garralia.quickdial;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.quickdial.core.DragCallbacks;
import com.mx.garralia.widget.IViewGroupState;
import com.mx.brisarex.utils.Logger;

import java.util.LinkedList;

public class QuickDialPullScrollView extends ScrollView implements
        QuickDialScrollView, DragCallbacks.DropTarget, IViewGroupState {

	/**
	 * The first drag layer found by findQuickDialLayer; it stays null if the view tree contains
	 * none.
	 */
	private MxQuickDialDragLayer quickDialLayer;

	private final String logTag = "QuickDialSecondPull";

	public QuickDialPullScrollView(Context context) {
		super(context);
	}

	public QuickDialPullScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QuickDialPullScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		findQuickDialLayer();
	}

	/**
	 * find drag layer
	 */
	private void findQuickDialLayer() {
		// Breadth-first walk: each group's direct children are checked before any grandchildren,
		// so the shallowest matching layer wins.
		LinkedList<ViewGroup> viewList = new LinkedList<ViewGroup>();
		viewList.add(this);

		while (viewList.size() > 0) {
			ViewGroup group = viewList.remove(0);

			for (int i = 0; i < group.getChildCount(); i++) {
				Logger.logDebug(
						logTag,
						"getSurfaceView:"
								+ group.getChildAt(i).getClass().getName());

				View view = group.getChildAt(i);
				if (view instanceof MxQuickDialDragLayer) {
					quickDialLayer = (MxQuickDialDragLayer) view;
					quickDialLayer.setIPullScrollView(this);
					// The break ends only the inner loop; the check below then stops the outer
					// walk.
					break;
				}
				if (view instanceof ViewGroup) {
					viewList.add((ViewGroup) view);
				}
			}

			if (quickDialLayer != null)
				break;
		}
	}

	public MxQuickDialDragLayer getQuickDialLayer() {
		return quickDialLayer;
	}

	public void onDestroy() {
		Logger.logDebug(logTag, "onDestroy");
		if (quickDialLayer != null)
			quickDialLayer.onDestroy();
	}

	@Override
	public void onResume() {
		if (quickDialLayer != null)
			quickDialLayer.onResume();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
	}

	public boolean isDragLayerAtTop() {
	    return quickDialLayer.consumeUpdateState();
	}

	@Override
	public void onPause() {
		if (quickDialLayer != null)
			quickDialLayer.onPause();
	}

	@Override
	public int getTopHeight() {
		// Phones report no top offset; on other devices it is the layer's distance from the top of
		// the scroll content.
		return AppConfig.getInstance().isPhone() ? 0 : getOtherViewHeight();
	}

	/**
	 * Back on the tablet home: scrolled down, it returns to the top and consumes the key.
	 */
	public boolean handleBack() {
		// Returns true only when content was scrolled down, in which case it starts scrolling back
		// to the top.
		if (getScrollY() > 0) {
			smoothScrollTo(0, 0);
			return true;
		}
		return false;
	}

	public int getSearchLayoutHeight() {

		return 0;
	}

	@Override
	public ScrollView getScrollView() {
		return this;
	}

	@Override
	public void onDragOver(DragCallbacks.DragSource source, View originalView,
			int originalX, int originalY, int x, int y, Object dragInfo) {

	}

	@Override
	public void onDragEnter(DragCallbacks.DragSource source, View originalView,
			int originalX, int originalY, int x, int y, Object dragInfo) {

		Logger.logDebug(logTag, "drop onDragEnter");
		if (source != null && source != this) {
			if (quickDialLayer.getIsFolderLayoutDisplay()) {
				quickDialLayer.closeFolder(true);
			}
		}
	}

	@Override
	public void onDragExit(DragCallbacks.DragSource source, View originalView,
			int originalX, int originalY, int x, int y, Object dragInfo) {

	}

	@Override
	public void onDrop(DragCallbacks.DragSource source, View originalView,
			int originalX, int originalY, int x, int y, Object dragInfo) {

	}

	@Override
	public boolean acceptDrop(DragCallbacks.DragSource source, View originalView,
			int originalX, int originalY, int x, int y, Object dragInfo) {

		if (source != this) {
			if (quickDialLayer != null
				&& quickDialLayer.getIsFolderLayoutDisplay()) {
				Logger.logDebug(logTag, "drop accept drop is folderLayout show ");
				if (!quickDialLayer.isFolderDismissable()) {
					quickDialLayer.closeFolder(true);
				}
			}
		}
		return true;
	}

	private int getOtherViewHeight() {
		int[] otherViewLocation = new int[2];
		getLocationInWindow(otherViewLocation);

		int[] thisViewLocation = new int[2];
		quickDialLayer.getLocationInWindow(thisViewLocation);

		int scrollY = getScrollY();
		// Adds scrollY to undo the scrolling. For example, a scroll view at window y 100 and a
		// layer at y 40 after scrolling 300 give 40 + 300 - 100 = 240.
		int otherHeight = (thisViewLocation[1] + scrollY)
				- otherViewLocation[1];
		return otherHeight;
	}

}
