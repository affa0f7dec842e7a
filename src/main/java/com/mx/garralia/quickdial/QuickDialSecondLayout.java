/*
 * Builds the second quick-dial screen. It inflates its layout and places a search panel first in
 * the root. It then binds the drag layer to workspace 1 and adds a hidden folder overlay above
 * everything. The overlay, the drag layer and this host are cross-wired so that folder drags, long
 * clicks and lifecycle calls flow between them. Top-of-content checks defer to the folder while it
 * is shown and otherwise to the scroll view.
 */
package com.mx.garralia.quickdial;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mx.garralia.R;
import com.mx.garralia.homepage.hometop.MxHomeSearchPanel;
import com.mx.garralia.quickdial.core.DragItemView;
import com.mx.garralia.quickdial.core.DragLayerLayout;
import com.mx.garralia.widget.IViewGroupState;
import com.mx.brisarex.utils.BitmapUtils;
import com.mx.brisarex.utils.Logger;

public class QuickDialSecondLayout extends DragLayerLayout implements
        IViewGroupState {

	private final static String LOG_TAG = "QuickDialSecondLayout";

	private QuickDialPullScrollView pullScrollView = null;

	private MxQuickDialDragLayer dragLayer = null;

	private MxQuickDialDragFolder folderLayer = null;

	private MxHomeSearchPanel searchPanel = null;

	public QuickDialSecondLayout(Context context) {
		super(context);
		setupUI();
	}

	public QuickDialSecondLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupUI();
	}

	public QuickDialSecondLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setupUI();
	}

	public void setupUI() {
		// Every constructor runs this setup, so each instance is wired to workspace 1.
		setWorkspaceNum(1);
		ViewGroup layoutRoot = (ViewGroup) LayoutInflater.from(getContext())
				.inflate(R.layout.quickdial_secondlayout, this, false);
		addView(layoutRoot, new FrameLayout.LayoutParams(
			  	LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		pullScrollView = (QuickDialPullScrollView) layoutRoot
				.findViewById(R.id.qd_second_scrollview_id);	
		initSearchPanel(layoutRoot);
		// The drag layer must be found before the folder layer, because folder wiring calls into
		// it.
		initDragLayer(layoutRoot);
		initFolderLayer();
		// The drag layer also acts as this host's folder drag controller.
		folderDragController = dragLayer;
	}
	
	private void initFolderLayer(){
		folderLayer = (MxQuickDialDragFolder) LayoutInflater
				.from(getContext()).inflate(R.layout.qd_dial_folder,
						pullScrollView, false);
		// Added after the root, so the folder overlay draws above the whole screen.
		addView(folderLayer,
				new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT));
		folderLayer.setVisibility(View.GONE);
		dragLayer.setFolderLayer(folderLayer);
		folderLayer.setDragLayer(this);
		folderLayer.setQuickDialLayer(dragLayer);
	}
	
	private void initDragLayer(ViewGroup rootLayout) {
		dragLayer = (MxQuickDialDragLayer) rootLayout
				.findViewById(R.id.quick_dial_drag_id);
		if (null != dragLayer) {
			dragLayer.setQdWorkspaceNum(1);
			dragLayer.reload();
			dragLayer.setDragLayerLayout(this);
		}
	}
	
	private void initSearchPanel(ViewGroup rootLayout) {
		searchPanel = new MxHomeSearchPanel(getContext());
		// The panel gets 16dp padding on the left, top and right, and none at the bottom.
		searchPanel.setPadding(
				BitmapUtils.dpToPx(getContext(), 16.0F), 
				BitmapUtils.dpToPx(getContext(), 16.0F), 
				BitmapUtils.dpToPx(getContext(), 16.0F), 0);
		searchPanel.setId(R.id.quick_search_bar);
		// Index 0 makes the panel the root's first child, ahead of the inflated content.
		rootLayout.addView(searchPanel, 0, new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
	}

	public boolean isAtTop() {
		// While a folder is open, its own scroll position decides; otherwise the scroll view does,
		// and the result is false if neither is present.
		if (folderLayer != null && folderLayer.getIsFolderLayoutDisplay()) {
			return folderLayer.isAtTop();
		} else if (pullScrollView != null) {
			return pullScrollView.isDragLayerAtTop();
		}
		return false;
	}

	@Override
	public boolean onLongClick(View v) {
		Logger.logInfo("DragLayerLayout", "2.onLongClick");
		// Only drag items start a drag; the long click is reported as handled for any other view.
		if (v instanceof DragItemView) {
			return QuickDialManager.getInstance().beginDragOnView(v, this,
					pullScrollView);
		}
		return true;
	}

	@Override
	public void onResume() {
		pullScrollView.onResume();
	}

	@Override
	public void onPause() {
		pullScrollView.onPause();
		// The folder overlay is paused too, because it is not reached through the scroll view.
		folderLayer.onPause();
	}

	public void onDestroy() {
		pullScrollView.onDestroy();
	}

	public void hideTopLayout() {
		View topLayout = getTopLayout();
		// INVISIBLE hides the panel but keeps its space in the layout.
		if (topLayout != null)
			topLayout.setVisibility(View.INVISIBLE);
	}

	public void showTopLayout() {
		View topLayout = getTopLayout();
		if (topLayout != null)
			topLayout.setVisibility(View.VISIBLE);
	}

	public View getTopLayout() {
		return searchPanel;
	}

	public boolean isFolderNotClosable() {
		return !folderLayer.isClosable();
	}

	public void closeFolder(boolean animate) {
		folderLayer.closeFolder(animate);
	}

}
