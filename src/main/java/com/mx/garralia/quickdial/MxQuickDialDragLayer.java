/*
 * Shows one workspace of the quick-dial grid and keeps it in step with the item store. The
 * constructor writes grid metrics into the shared QuickDialConfig, and reload or updateData loads
 * items on a worker thread through LoadDataTask. The list comes back to the UI through uiHandler's
 * UPDATE_UI message, and applyData then adds the add tile, puts the apps folder on workspace 0,
 * sizes the scroll child and reuses or creates cell views. Bus events (resource download,
 * quick-dial, drag, sync, account, skin) and the onResume/onPause calls all lead back into
 * updateData or updateScrollHeight. The dragging flag blocks reloads and clicks while a drag runs,
 * and onDestroy must be called to undo the bus registration made in the constructor.
 */
package com.mx.garralia.quickdial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.core.ForegroundActivityTracker;
import com.mx.garralia.db.Favicons;
import com.mx.garralia.event.AccountChangeEvent;
import com.mx.garralia.event.AddQuickDialItemDialogStopEvent;
import com.mx.garralia.event.OpenUrlEvent;
import com.mx.garralia.event.QuickDialAppUpdateEvent;
import com.mx.garralia.event.SkinEvent;
import com.mx.garralia.event.SyncEvent;
import com.mx.garralia.event.UpdateEvent;
import com.mx.garralia.homepage.hometop.MxAddCustomUrlDialog;
import com.mx.garralia.homepage.hometop.MxAddSearchResultDialog;
import com.mx.garralia.intent.BrowserNavigator;
import com.mx.garralia.main.QuickDialFirstLayout;
import com.mx.garralia.quickdial.applications.data.store.AppRepoDelegate;
import com.mx.garralia.quickdial.applications.presentation.view.AppPlusActivity;
import com.mx.garralia.quickdial.core.DragCellLayout;
import com.mx.garralia.quickdial.core.DragCellScrollView;
import com.mx.garralia.quickdial.core.DragEvent;
import com.mx.garralia.quickdial.core.DragItemView;
import com.mx.garralia.quickdial.core.QuickDialConfig;
import com.mx.garralia.quickdial.sync.QuickDialSync;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.syncutils.ImportAlertController;
import com.mx.garralia.widget.BottomListDialog;
import com.mx.garralia.widget.ToastManager;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.worker.BackgroundExecutor;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Also serves as the click listener that onItemHover puts on items dropped out of a folder and on
 * the moved add tile.
 */
public class MxQuickDialDragLayer extends QuickDialDragLayer implements View.OnClickListener {

	/**
	 * setQdWorkspaceNum puts the workspace number in front of this tag, so log lines from several
	 * layers can be told apart.
	 */
	private String logTag = "MxQuickDialDragLayer ";
	
	/**
	 * Message codes for uiHandler. UPDATE_UI carries the loaded item list in obj, and
	 * UPDATE_SCROLL_HEIGHT carries an item count in arg1.
	 */
	public static final int UPDATE_UI = 100;
	public static final int UPDATE_RES_DOWNLOAD_COMPLETE = 101;
	public static final int SETUP_UI = 102;
	public static final int UPDATE_SCROLL_HEIGHT = 103;	
	public static final int UPDATE_FOLDER_UI = 104;
	/**
	 * Delays handed to updateData: the long one for the resource and setup reloads, the short one
	 * after add and delete events and on resume.
	 */
	private final long defaultDelay = 1000;
	private final long shortDelay = 100;
	private DragCellScrollView workspaceScroll  = null;
	/**
	 * Set in onResume and cleared in onPause; reload starts a load only while it is set.
	 */
	private boolean active = true;
	/**
	 * Scroll offset taken before each load and when a drag ends; it is reset to 0 when the
	 * orientation changes.
	 */
	private int savedScrollY = 0;
	/**
	 * Set when the add tile is clicked, so the next onResume schedules a short-delay reload to
	 * show the new item, then clears it.
	 */
	private boolean awaitingScrollRestore = false;
	/**
	 * Set by a DragEvent with action 0 and cleared by one with action 1; while set, updateData and
	 * onClick return at once.
	 */
	boolean dragging = false;
	
	/**
	 * Stays -1 until initConfig reads the real orientation. onResume and onConfigurationChanged
	 * compare against it to detect a rotation.
	 */
	int orientation = -1;

   public MxQuickDialDragLayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }  

    public MxQuickDialDragLayer(Context context, AttributeSet attrs,  int defStyle) {
        super(context, attrs, defStyle);
        
        // Attributes are read by index from the DragCellLayout styleable, each with its own
        // default. The array is recycled only after the last read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DragCellLayout, defStyle, 0);
        int row = a.getInt(7, 3);
        int column = a.getInt(6, 4);
        int cellWidth = a.getDimensionPixelSize(1, 0);
        int cellHeight = a.getDimensionPixelSize(0, 8);
        int hPadding = a.getDimensionPixelSize(4, 200);
        int wPadding = a.getDimensionPixelSize(5, 20);
        int heightGap = a.getDimensionPixelSize(3, 20);
        int widthGap = a.getDimensionPixelSize(2, 20);

        // QuickDialConfig is a process-wide singleton, so every layer built here overwrites the
        // same cell size, padding, gaps and grid shape.
        QuickDialConfig config = QuickDialConfig.getInstance();
        config.setCellWidth(cellWidth);
        config.setCellHeight(cellHeight);
        
        // On tablets the outer padding is forced to zero and the padding attributes are ignored.
        if (AppConfig.getInstance().isTablet()) {
        	config.setVerticalPadding(0);
        	config.setHorizontalPadding(0);
        } else {
        	config.setVerticalPadding(hPadding);
    		config.setHorizontalPadding(wPadding);
        }
		config.setGapX(widthGap);
		config.setGapY(heightGap);
		config.setColumnCount(column);
		config.setRows(row);
		a.recycle();

		// Registers the @Subscribe methods below; it must be paired with onDestroy, or the bus
		// keeps a reference to this view.
		MxBusProvider.getInstance().register(this);
		Logger.logDebug(logTag, "register");
	}
    /**
     * Clears the cached items, re-initializes the workspace and, while active, loads its items.
     */
    public void reload(){ 
    	QuickDialManager.getInstance().initMemCache();
    	QuickDialManager.getInstance().trimMemCache();
    	// Must come before the load, because it binds cellLayout and workspaceScroll, which
    	// applyData and updateScrollHeight use.
    	onInitInstance();
    	// Only workspace 0 merges the built-in items. That merge runs on a worker thread and
    	// triggers its own reload through a QuickDialEvent.
    	if (workspaceNum == 0) {
    		mergeBuiltinItems();
    	}
    	if(active){
    		// The first load runs on a plain new thread; later loads go through BackgroundExecutor
    		// in updateData.
    		new Thread(new LoadDataTask()).start();
    	}
    }

	
    
    /**
     * Finds its child views by id, so the view hierarchy must already be inflated. The layout call
     * is picked by device class before the views are looked up.
     */
    private void onInitInstance(){
    	initConfig();
    	if(AppConfig.getInstance().isPhone()){
    		QuickDialManager.getInstance().layoutForPhone(this.getContext());
			
		}else {
    		QuickDialManager.getInstance().layoutForTablet(this.getContext());
    	}
    
  		
  		
    	workspaceScroll = (DragCellScrollView) this.findViewById(R.id.qd_drag_scrollview);
    	workspaceScroll.setExpand(true);
  		
    	cellLayout = (DragCellLayout) this.findViewById(R.id.qd_workspace_cell);
  		
    	
    	// Gives the cell layout a reference back to this layer.
    	cellLayout.setDragLayer(this);
  		
    }
    
	private void initConfig(){
		QuickDialConfig config = QuickDialConfig.getInstance();
        
		int folderIconRound = this.getResources().getDimensionPixelSize(R.dimen.qd_folder_icon_round);
        config.setFolderIconRadius(folderIconRound);
        
        // The orientation is stored both here and in the config, so later rotations can be
        // detected locally.
        orientation = this.getResources().getConfiguration().orientation;
		QuickDialConfig.getInstance().setOrientation(orientation);
		config.applyConfig(getContext());
		
	}
        /**
         * Schedules a LoadDataTask right away or after delayTime. While a drag is in progress it
         * returns without loading, so the list being dragged is not replaced.
         */
        public void updateData(boolean delay, long delayTime) {
        Logger.logDebug(logTag, "begin updateData:" + delayTime);
        if (dragging) {
            return;
        }
        savedScrollY = getWorkspaceScrollView().getScrollY();
        if (!delay) {
            BackgroundExecutor.getInstance().execute(new LoadDataTask());
        } else {
            BackgroundExecutor.getInstance().executeDelayed(new LoadDataTask(), delayTime);
        }
    }

	/**
	 * Reads workspaceNum when it runs, not when it is created. The list goes to uiHandler, so
	 * applyData always runs on the handler's thread and not on the worker.
	 */
	class LoadDataTask implements Runnable {
		@Override
		public void run() {
			List<QuickDialItem> datas = QuickDialManager.getInstance().loadItems(workspaceNum);
			Message msg = uiHandler.obtainMessage();
			msg.what = UPDATE_UI;
			msg.obj = datas;
			uiHandler.sendMessage(msg);
		}

	}
	
    /**
     * Finds the first item whose url equals the apps marker, ignoring case. If none is found it
     * creates a folder item with id -1 at index 0: for example [A, B, add] becomes [apps, A, B,
     * add]. If one is found it stays where it is and only its icon bytes are refreshed. A null
     * list is left alone.
     */
    private void addAppsEntry(ArrayList<QuickDialItem> list) {
        if (null != list) {
            QuickDialItem appsItem = null;
            for (int i = 0; i < list.size(); i++) {
                QuickDialItem item = list.get(i);
                if (null != item && null != item.url && item.url.equalsIgnoreCase("http://www.quick_dial_apps.com")) {
                    appsItem = item;
                    break;
                }
            }
            if (null == appsItem) {
            	appsItem = new QuickDialItem();
                appsItem.url = "http://www.quick_dial_apps.com";
                appsItem.deleted = false;
                appsItem.isFolder = true;
                appsItem.iconData = Favicons.Store.getIconBytes(appsItem.url);
                appsItem.id = -1l;
                appsItem.title = getResources().getString(R.string.quick_dial_app_title);
                list.add(0,appsItem);
            } else {
                appsItem.iconData = Favicons.Store.getIconBytes(appsItem.url);
            }
        }
    }
	
	/**
	 * Turns a loaded list into cell views. It does nothing while an import is running, or before
	 * cellLayout has been bound.
	 */
	private void applyData(ArrayList<QuickDialItem> items){
	    if(!ImportAlertController.getInstance().isImporting()){
    	    Logger.logDebug("ImportAlertController", "quick dial update normal");
    		if(cellLayout != null){
    			// A null list from the handler is treated as empty, which leaves at most the add
    			// tile and the apps entry.
    			if(items == null){
    				items = new ArrayList<QuickDialItem>();
    				}
    			Logger.logDebug(logTag, " updateData:" + items.size());

    			QuickDialConfig.getInstance().applyConfig(this.getContext());
    			// The add tile is detected by its localized title, not by its url. It is appended
    			// only when the manager still allows another item and the list does not already
    			// end with it. Example: with five items ending in "News", a sixth add item is
    			// appended.
    			if (QuickDialManager.getInstance().canAddItem(workspaceNum, items.size())) {
    				if (items.size() <= 0 || !this.getResources().getString(R.string.common_add).equals(items.get(items.size() - 1).title)) {
    					QuickDialItem item = new QuickDialItem();
    					item.title = this.getResources().getString(R.string.common_add);
    					item.editable = false;
    					item.url = "add";
    					items.add(item);
    				}
    			}
    			
    			// This runs after the add tile is appended, so the apps entry goes to index 0 and
    			// the add tile stays last.
    			if (workspaceNum == 0) {
    			    addAppsEntry(items);
    			}
    			
    			// The height is computed from the final count, which includes the add tile and the
    			// apps entry.
    			updateScrollHeight(items.size());
    			
    			// The ignored views are rebuilt below from scratch: the add tile and the apps
    			// entry, which are marked so long presses on them are ignored for dragging.
    			dragLayerLayout.clearIgnoredViews();
    			
    			// Stays true only if every item, the apps entry included, is a folder. It also
    			// stays true for an empty list.
    			boolean hasFolder = true;
    			for(int i=0;i<items.size();i++){
    				QuickDialItem item = items.get(i);
    				int[] loc = cellLayout.getCellPosition(i);
    				boolean isApp = false;
                    if (null != item.url && item.url.equalsIgnoreCase("http://www.quick_dial_apps.com")) {
                        isApp = true;
                    }
    				
    				// Views are matched to items by index. An existing child is reconfigured in
    				// place, and a new view is made only when the grid has fewer children than
    				// items.
    				MxQuickItemView quickItem = (MxQuickItemView) cellLayout.getChildAt(i);
    				if (quickItem == null) {
    					quickItem = (MxQuickItemView) QuickDialManager.getInstance().createItemView(this,R.layout.qd_dial_item, cellLayout, item);
    					
    				    cellLayout.addItemView(quickItem, loc[0], loc[1], 1, 1, false);
    					
    				} else {
    				    quickItem.setText(item.title);
    					quickItem.setTag(item);
    					if (item.title != null && item.title.equals(this.getResources().getString(R.string.common_add))) {
							quickItem.setDeleted(false);
							quickItem.setIsAdd(true);
							quickItem.setIsApplications(false);
        					Drawable drawable = SkinLoader.getInstance().getDrawable(R.drawable.quickdial_add_icon);
    						quickItem.setIcon(drawable);
    					} else if (isApp) {
        					quickItem.setIsApplications(true);
        					quickItem.setDeleted(false);
        					quickItem.setIsAdd(false);
        					quickItem.setIcon(QuickDialManager.getInstance().getIconById(String.valueOf(item.id)));
    					} else {
                            // A non-folder item gets its icon by id; folders get their icon bytes
                            // in the branch below.
                            if (!item.isFolder) {
                                quickItem.setIcon(QuickDialManager.getInstance().getIconById(String.valueOf(item.id)));
                                quickItem.setDeleted(item.deleted);
                                quickItem.setIsAdd(false);
                            }
    					}
    					
                        // The apps entry is also marked isFolder, so it is excluded here to keep
                        // its applications state and icon.
                        if (item.isFolder && !isApp) {
                            quickItem.setFolder(true);
                            quickItem.setDeleted(false);
                            quickItem.setIcon(item.iconData);
                            quickItem.requestFolderUiUpdate();
                        } else if (!isApp) {
                            quickItem.setFolder(false);
                        }
    					
                        // A reused view may sit at a different index than before, so its cell
                        // coordinates are recomputed from i.
                        DragCellLayout.LayoutParams clp= (DragCellLayout.LayoutParams) quickItem.getLayoutParams();
                        loc = cellLayout.getCellPosition(i);
                        clp.cellX = loc[0] ;
                        clp.cellY = loc[1];
                        quickItem.setLayoutParams(clp);
    				}
    				
    				// Each long press is routed to dragLayerLayout, which starts the drag.
    				quickItem.setOnLongClickListener(dragLayerLayout);
    				quickItem.resetDragHover(false);
    				
    				if (item.title != null && item.title.equals(this.getResources().getString(R.string.common_add))) {
    					dragLayerLayout.addIgnoredView(quickItem);
    				}
    				
                    if (isApp) {
                        if(dragLayerLayout != null) {
                            dragLayerLayout.addIgnoredView(quickItem);
                        }
                    }
                    if (!item.isFolder) {
                        hasFolder = false;
                    }
    			}	
    				
    			
    			// Removes the extra children starting from the end so the remaining indices stay
    			// valid. Example: with 10 children and 7 items it removes indices 9, 8 and 7.
    			for (int i=cellLayout.getChildCount()-1;i>=items.size();i--) {
    				cellLayout.removeViewAt(i);
    			}
    			
    			if (hasFolder) {
    				cellLayout.setUpdateState(DragCellLayout.STATE_NORMAL);
    			} else {
    			    // If any item is not a folder, the cell layout's current update state is set
    			    // again unchanged.
    			    cellLayout.setUpdateState(cellLayout.getUpdateState());
                }
    			
    			notifyAddDialogStop();
    		}
	    } else {
	        Logger.logDebug("ImportAlertController", "quick dial update failed for importing");
	    }
	}
	
	private void notifyAddDialogStop() {
		MxBusProvider.getInstance().post(new AddQuickDialItemDialogStopEvent());
	}
	
	/**
	 * Lays out the existing children again for the current config without reloading data. The
	 * rotation paths use it.
	 */
	private void updateUI() {
	    Logger.logDebug(logTag, workspaceNum + "updateUI");
	    
        QuickDialConfig.getInstance().applyConfig(this.getContext());
        
        updateScrollHeight(cellLayout.getChildCount());
	    for (int i = 0 ; i < cellLayout.getChildCount() ; i++) {
            MxQuickItemView quickItem = (MxQuickItemView) cellLayout.getChildAt(i);
            DragCellLayout.LayoutParams clp= (DragCellLayout.LayoutParams) quickItem.getLayoutParams();
            int[] loc = cellLayout.getCellPosition(i);
            clp.cellX = loc[0] ;
            clp.cellY = loc[1];
            quickItem.setLayoutParams(clp);
	    }
	    
	}
	
	/**
	 * Sizes the scroll child to fit the rows needed for itemSize. Both vertical paddings use the
	 * config's vertical padding. Example: 3 rows, cell height 100, padding 20, gap 10 and no
	 * tablet bottom give 20+20+300+20+0 = 360.
	 */
	private void updateScrollHeight(int itemSize){
        
	    Logger.logDebug(logTag, "updateScrollChildHeight:" + itemSize + " workspace:" + workspaceNum);
		QuickDialConfig config = QuickDialConfig.getInstance();
		
		int rows = QuickDialConfig.getInstance().computeRows(itemSize,false);

		int paddingTop = QuickDialConfig.getInstance().getVerticalPadding();
		int paddingBottom = QuickDialConfig.getInstance().getVerticalPadding();
		int gap = this.getContext().getResources().getDimensionPixelSize(R.dimen.quick_dial_height_gap);
		int cellHeight = cellLayout.getCellHeight();
		int tabletBottom = this.getContext().getResources().getDimensionPixelSize(R.dimen.quick_dial_padding_bottom);
		int newHeight = paddingTop + paddingBottom + (rows) * cellHeight + (rows - 1) * gap + tabletBottom;
		int beforeHeight = workspaceScroll.getHeight();

		workspaceScroll.setScrollViewChildHeight(newHeight);
		// The cell layout gets the same row count, so its grid matches the new scroll height.
		cellLayout.updateRows(rows, config.getHorizontalPadding());
		
		if(awaitingScrollRestore){
			int[] position = new int[2];
			this.getLocationInWindow(position);
			int newScrollY = 0;
			if(getScrollView()!= null){
				newScrollY = position[1] + newHeight - this.getScrollView().getHeight() + this.getScrollView().getScrollY();
			Logger.logDebug(logTag,"ScrollY:" + this.getScrollView().getScrollY() + "new ScrollY:" + newScrollY + "AfterHeight:" + newHeight + "beforeHeight" + beforeHeight + "positionY:" + position[1] + "scrollHeight:" + this.getScrollView().getHeight());
			}
			
		}
	}
	/**
	 * Counts the visible items on a worker thread and sends the count back as
	 * UPDATE_SCROLL_HEIGHT, so the view is resized on the handler thread.
	 */
	@Override
	public void refreshFolderState(){
	QuickDialConfig.getInstance().applyConfig(this.getContext());
	BackgroundExecutor.getInstance().execute(new Runnable(){
			@Override
			public void run(){
				int size = QuickDialManager.getInstance().countVisibleItems(workspaceNum);
				final Message msg = new Message();
				msg.what = UPDATE_SCROLL_HEIGHT;
				msg.arg1 = size;
				uiHandler.sendMessage(msg);
				}
		});
		
	}
	public DragCellScrollView getWorkspaceScrollView(){
		return workspaceScroll;
	}
	
	
	/**
	 * Places a dropped item in the last cell. addToLastPosition is the child count plus one.
	 * Coming from a folder, the add tile at index count-1 is removed, the item takes its cell and
	 * that position is saved, and the add tile moves one cell later. Example: with 8 children the
	 * value is 9; the item goes to 7 and the add tile to 8. The flag set at the end makes the
	 * drag-end handler reload.
	 */
	@Override
	public void onItemHover(View item, boolean fromFolder) {
	    if (item != null) {
		    final int addToLastPosition = cellLayout.getChildCount() + 1;
		    Logger.logDebug(logTag, " drop addToLastPosition:" + addToLastPosition);
			if (fromFolder) {
                // The scroll child is grown first when the extra cell goes past the cells the
                // layout manages.
                if (addToLastPosition > cellLayout.getCellManagerCount()) {
                    updateScrollHeight(addToLastPosition);
                }
                
			    MxQuickItemView addItem = (MxQuickItemView) cellLayout.getChildAt(addToLastPosition - 2);
			    cellLayout.removeView(addItem);
			    
			    final QuickDialItem finalItem = (QuickDialItem) item.getTag();
			    int[] loc = cellLayout.getCellPosition(addToLastPosition - 2);
			    cellLayout.addItemView(item, loc[0], loc[1], 1, 1, false);
			    
				item.setOnClickListener(this);
                BackgroundExecutor.getInstance().execute(new Runnable() {
					@Override
					public void run() {
						// The database write runs on a worker thread. It uses the final copies
						// captured above, which are taken before the add tile is placed again.
						QuickDialDbUtils.updatePosition(finalItem.id, addToLastPosition - 2);
					}
				});
				
				int[] addloc = cellLayout.getCellPosition(addToLastPosition - 1);
				cellLayout.addItemView(addItem, addloc[0], addloc[1], 1, 1, false);
				addItem.setOnClickListener(this);
			} else {
				// Items that do not come from a folder are handed to the inherited updatePosition
				// with the one-based last position.
				updatePosition(item.getTag(), addToLastPosition);
			}
			
			updateDataAfterDrop = true;
		}
	}
	
    /**
     * Leaves edit mode. It returns true only when the grid was in STATE_EDIT and has now been
     * switched back to normal.
     */
    public boolean consumeUpdateState() {
        boolean result = false;
        if (null != cellLayout && cellLayout.getUpdateState() == DragCellLayout.STATE_EDIT) {
            cellLayout.setUpdateState(DragCellLayout.STATE_NORMAL);
            result = true;
        } 
        return result;
    }
	
	/**
	 * On a real rotation it leaves edit mode and forgets the saved scroll. updateUI runs on every
	 * configuration change, rotation or not.
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (orientation != newConfig.orientation) {
			orientation = newConfig.orientation;
			
			if (cellLayout != null) {
			    cellLayout.setUpdateState(DragCellLayout.STATE_NORMAL);
			}
			
			cellLayout.setUpdateState(DragCellLayout.STATE_NORMAL);
			savedScrollY = 0;
		}
		
	    updateUI();
	}
	
	/**
	 * Ignored while dragging. Folders other than the apps folder open in folderLayout, and
	 * draggedView records which folder is open; deleteDragItem and handleFolderDrop read it later.
	 * The apps folder opens the apps screen, but not in edit mode.
	 */
	@Override
	public void onClick(View view) {
		if (dragging) {
			return;
		}
		
	    if (view instanceof MxQuickItemView) {
	        MxQuickItemView tempView = (MxQuickItemView) view;
	        
	        if (tempView.isFolder()) {
                if (tempView.isApplications()) {
                    int consumeUpdateState = QuickDialManager.getInstance().getDragUpdateState((DragItemView) view);
                    if (consumeUpdateState != DragCellLayout.STATE_EDIT) {
                        openAppPlus();
                    }
                } else {
                    if (QuickDialManager.getInstance().isLayoutFull(cellLayout)) {
                        cellLayout.setUpdateState(DragCellLayout.STATE_NORMAL);
                    }
                    
                    draggedView = view;
                    folderLayout.openFolder(view, false);
                }
            } else {
                int consumeUpdateState = QuickDialManager.getInstance().getDragUpdateState((DragItemView) view);
                
                ForegroundActivityTracker.getInstance().getActivity();
                // The add tile first leaves edit mode, then remembers the scroll offset and sets
                // awaitingScrollRestore so the next onResume reloads, and only then shows the add
                // menu.
                if (tempView.isAdd()) {
                    if (consumeUpdateState == DragCellLayout.STATE_EDIT) {
                        final DragCellLayout tabLayout = (DragCellLayout) view.getParent();
                        tabLayout.setUpdateState(DragCellLayout.STATE_NORMAL);
                    }
                    awaitingScrollRestore = true;
                    savedScrollY = workspaceScroll.getScrollY();
                    
                    new AddItemMenu().show(view);
                    
                    StatsReporter.report("home_app_plus_click");
                } else if (consumeUpdateState != DragCellLayout.STATE_EDIT) {
                    QuickDialItem item = (QuickDialItem) tempView.getTag();
                    String url = item.url;
                    if (url != null && url.length() != 0) {
                        // The apps-scheme url, compared ignoring case, is only counted in stats
                        // and never posted for opening.
                        if (!url.equalsIgnoreCase("mx://apps")) {
                            OpenUrlEvent urlEvent = new OpenUrlEvent(url,OpenUrlEvent.isTabletPhoneNew());
                            MxBusProvider.getInstance().post(urlEvent);
                        }
                        
                        Map<String,String> json = new HashMap<String,String>();
                        json.put("url", url);
                        json.put("title",item.title);
                        StatsReporter.report("qd_click",json);                            
                    }
                }
            }
	    }
	}

	/**
	 * Starts the apps screen only when the foreground activity is the browser activity; otherwise
	 * it only reports the stat.
	 */
	private void openAppPlus() {

		StatsReporter.report("app_launch_from_quick_dial");
		
		Activity activity = ForegroundActivityTracker.getInstance().getActivity();
		if (activity instanceof MxBrowserActivity) {
			activity.startActivity(new Intent(activity, AppPlusActivity.class));
		}
	}
	
    /**
     * Bottom sheet with three add options. The click listener matches the clicked view's id
     * against the same drawable ids given to each addItem.
     */
    class AddItemMenu {

        public void show(View view) {
            new BottomListDialog(getContext())
                    .setContainer(null)
                    .addItem(R.drawable.max_quickaccess_add_icon_app, R.drawable.max_quickaccess_add_icon_app,
                            getContext().getString(R.string.mx_home_add_app), R.layout.add_quickdial_list_item)
                    .addTopDivider()
                    .addItem(R.drawable.max_quickaccess_add_icon_url, R.drawable.max_quickaccess_add_icon_url,
                            getContext().getString(R.string.mx_home_add_custom_url),
                            R.layout.add_quickdial_list_item)
                    .addTopDivider()
                    .addItem(R.drawable.max_quickaccess_add_icon_word, R.drawable.max_quickaccess_add_icon_word,
                            getContext().getString(R.string.mx_home_add_search_result),
                            R.layout.add_quickdial_list_item)
                    .setItemClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            switch (view.getId()) {
                                case R.drawable.max_quickaccess_add_icon_app:
                                    StatsReporter.report("home_add_component_item");
                                    openAppPlus();
                                    break;
                                case R.drawable.max_quickaccess_add_icon_url:
                                    StatsReporter.report("home_add_website_item");
                                    addCustomUrl();
                                    break;
                                case R.drawable.max_quickaccess_add_icon_word:
                                    StatsReporter.report("home_add_search_result_item");
                                    addSearchResult();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }).show(ForegroundActivityTracker.getInstance().getActivity());
        }

        /**
         * Unlike the outer openAppPlus, it starts the apps screen from whatever activity is in the
         * foreground, without a type check.
         */
        private void openAppPlus() {
            StatsReporter.report("app_launch_from_search_menu");

            Activity activity = ForegroundActivityTracker.getInstance().getActivity();
            activity.startActivity(new Intent(activity, AppPlusActivity.class));
        }

        /**
         * Both dialogs are built on the foreground activity, not on this view's context.
         */
        private void addCustomUrl() {

            final Activity activity = ForegroundActivityTracker.getInstance().getActivity();
            MxAddCustomUrlDialog customDialog = new MxAddCustomUrlDialog(activity);
            customDialog.show();
        }

        private void addSearchResult() {

            final Activity activity = ForegroundActivityTracker.getInstance().getActivity();
            MxAddSearchResultDialog searchResultDialog = new MxAddSearchResultDialog(activity);
            searchResultDialog.show();
        }
    }
	
	/**
	 * Runs on the UI thread after a deletion, and turns drops back on first. With no folder open,
	 * a successful removal takes the item out of folder drag, and workspace 0 reloads. With a
	 * folder open, one that still has more than one child only redraws; otherwise (one, zero, or
	 * -1 when no folder id was found) the folder is closed and the grid reloads. Example: deleting
	 * one of two children leaves 1, so the folder closes.
	 */
	private void handleFolderDrop(View item, int currentItemCount, int folderItemCount) {
		cellLayout.setAcceptDrop(true);

		if (!getIsFolderLayoutDisplay()) {
			if (currentItemCount > 0) {
				((MxQuickItemView) item).exitFolderDrag();
				if (workspaceNum == 0) {
					updateData(false, 0);
				}
			}
		} else {
			if (this.draggedView != null && this.draggedView instanceof MxQuickItemView) {
				MxQuickItemView folderView = (MxQuickItemView) draggedView;
				if (folderItemCount > 1) {
					if (currentItemCount > 0) {						
						((MxQuickItemView) item).exitFolderDrag();
					}
					folderView.requestFolderUiUpdate();
				} else {
					folderLayout.closeFolder(true);
					draggedView = null;
					updateData(false, 0);
				}
			}
		}
	}
	
    /**
     * Finds the open folder's id when a folder is shown, then removes the item and counts that
     * folder's remaining children on a worker thread. The outcome is posted back to this view. The
     * refresh, notify and flush calls at the end run at once on the caller's thread, before the
     * removal has finished.
     */
    @Override
    public void deleteDragItem(final View dragView) {
        Logger.logDebug(logTag, "begin doDeleteDragTimeView");

        final QuickDialItem currentItem = (QuickDialItem) dragView.getTag();
        long folderId = -1;
        
        if (getIsFolderLayoutDisplay()) {
            MxQuickItemView folderView = (MxQuickItemView) draggedView;
            // With the folder layout shown but no recorded folder view, nothing is deleted.
            if (null == folderView) {
                return;
            }
            QuickDialItem item = (QuickDialItem) folderView.getTag();
            if (item.isFolder) {
                folderId = item.id;
            }
        }
        final long finalFolderId = folderId;
		BackgroundExecutor.getInstance().execute(new Runnable(){
			@Override
			public void run(){
				
				final int currentItemCount = QuickDialDbUtils.removeById(currentItem.id);
				int folderItemCount = -1;
				if (finalFolderId >= 0l) {
					folderItemCount = QuickDialManager.getInstance().loadChildren(finalFolderId, 0).size();
				}
				final int finalFolderItemCount = folderItemCount;
			post(new Runnable(){
				@Override
				public void run(){
						
						handleFolderDrop(dragView, currentItemCount, finalFolderItemCount);
						
						String message = getResources().getString(R.string.quick_dial_delete_faliure);
						// A removal count of 0 keeps the failure message and skips the stats
						// report.
						if (currentItemCount != 0) {
						    message = getResources().getString(R.string.quick_dial_delete_success);
						    
							Map<String,String> json = new HashMap<String,String>();
							json.put("url", currentItem.url);
							json.put("title", currentItem.title);
							StatsReporter.report("qd_delete",json);
							
						}
						ToastManager.getInstance().show(message);
						// Outside a folder the count is refreshed again after the removal, because
						// the first refresh below may run before it.
						if (finalFolderId < 0) {				
							refreshFolderState();
						}
						// Every deletion, successful or not, starts a sync.
						QuickDialSync.startSync(0l, false);		
					}
				});
			}
		});

		refreshFolderState();
		notifyAddDialogStop();
		AppRepoDelegate.getInstance().flushRefresh();
		Logger.logDebug(logTag, "end doDeleteDragTimeView");

	}
    
    /**
     * Created in a field initializer, so it binds to the looper of the thread that builds this
     * view. Everything it calls runs there.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case UPDATE_UI: {
                if (msg.obj != null) {
                    applyData((ArrayList<QuickDialItem>) msg.obj);
                } else {
                    applyData(null);
                }

                break;
            }
            case UPDATE_RES_DOWNLOAD_COMPLETE: {
                // Drops any queued duplicate before the delayed reload, so a burst of these
                // messages ends in few reloads; SETUP_UI does the same.
                removeMessages(UPDATE_RES_DOWNLOAD_COMPLETE);
                updateData(true, defaultDelay);
                break;
            }
            case SETUP_UI:{
				removeMessages(SETUP_UI);
				Logger.logDebug(logTag, logTag+"handle update setup ui");
				updateData(true,defaultDelay);
				break;
			}
			case UPDATE_SCROLL_HEIGHT:{
				int itemSize = msg.arg1;
				updateScrollHeight(itemSize);
				break;

			}	 
            case UPDATE_FOLDER_UI:{
                // Redraws the open folder's preview only while a folder is shown and its view is
                // known.
                if (draggedView != null
                        && draggedView instanceof MxQuickItemView
                        && getIsFolderLayoutDisplay()) {
                        MxQuickItemView folderDragView = (MxQuickItemView) draggedView;
                        folderDragView.requestFolderUiUpdate();
                }
                break;
            }
            default:
                break;
            }
        }
    };

	/**
	 * When returning from the add flow, it first relays out for any rotation that happened
	 * meanwhile, then schedules a short-delay reload to show the new item. Otherwise it only
	 * relays out on rotation, or records the scroll offset. In both cases it ends by leaving edit
	 * mode and closing any open folder.
	 */
	@Override
	public void onResume(){
		Logger.logDebug(logTag, "onResume");
		showing = true;
		active = true;
		if(awaitingScrollRestore){
			if (orientation != this.getResources().getConfiguration().orientation) {
				orientation = this.getResources().getConfiguration().orientation;
				savedScrollY = 0;
				
				updateUI();
			}
			updateData(true,shortDelay);
			awaitingScrollRestore = false;
		}else {
			if (orientation != this.getResources().getConfiguration().orientation) {
				orientation = this.getResources().getConfiguration().orientation;
				savedScrollY = 0;
				updateUI();
			} else {			
				savedScrollY = getWorkspaceScrollView().getScrollY();
			}
		}
		refreshOnIdle(DragCellLayout.STATE_NORMAL);
	}
	
	/**
	 * Closes any open folder and leaves edit mode. If dragging is still set, it schedules a
	 * delayed reload, since a drag cut short may have left the grid out of date.
	 */
	@Override
	public void onPause(){
		active = false;
		showing = false;
		if (folderLayout != null && folderLayout.getIsFolderLayoutDisplay()) {
			folderLayout.dismiss();
		}
		refreshOnIdle(DragCellLayout.STATE_NORMAL);
		if(this.dragging){
			updateData(true, defaultDelay);
		}
		QuickDialManager.getInstance().trimMemCache();
	}
	
	/**
	 * Otto throws IllegalArgumentException when the object is not registered, so calling this
	 * twice only prints the trace.
	 */
	public void onDestroy(){

		Logger.logDebug(logTag, "onDestroy");
		try{
			MxBusProvider.getInstance().unregister(this);
		}catch(IllegalArgumentException e){
			e.printStackTrace();
		}
	}
	
    /**
     * Only STATE_NORMAL does anything: it ends an active drag, then resets the grid and any shown
     * folder grid, and closes the folder.
     */
    private void refreshOnIdle(int state) {
        if (state == DragCellLayout.STATE_NORMAL) {
            if (dragging) {
                dragLayerLayout.endDrag();
            }
            
            if (null != cellLayout) {
                cellLayout.setUpdateState(DragCellLayout.STATE_NORMAL);
            }
            
            if (getIsFolderLayoutDisplay()) {
                folderLayout.getFolderCellLayout().setUpdateState(DragCellLayout.STATE_NORMAL);
                closeFolder(false);
            }
        }
    }
	/**
	 * Merges the built-in entries of the downloaded quick-dial resource into the table off the UI
	 * thread, then reloads the grid. Nothing changes when the resource version was merged before.
	 */
	private void mergeBuiltinItems() {
		BackgroundExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				QuickDialHelper.getInstance().setupQuickDialData();
				// The event is delivered on the UI thread, and handleQuickDialEvent turns
				// EVENT_QUICKDIAL_DATA_UI into an immediate reload.
				BrowserNavigator.postEventOnUi(new QuickDialEvent(QuickDialEvent.EVENT_QUICKDIAL_DATA_UI));
			}
		});
	}

	/**
	 * Acts only on workspace 0 and only for a resource named quickdial after trimming. It merges
	 * the built-in items and then starts a sync.
	 */
	@Subscribe
	public void onResDownloadComplete(UpdateEvent.ResDownloadComplete event){
		String resName = event.resName;
		if (resName != null && resName.length() > 0 && resName.trim().equals("quickdial") && workspaceNum ==  0) {
			mergeBuiltinItems();
			QuickDialSync.startSync(0l,true);
		}
	}
	
	/**
	 * Tablets always handle the event after a 100 ms delay. A phone handles it at once while
	 * showing; while hidden it handles only event type 1, also after 100 ms, and drops the rest.
	 */
	@Subscribe
	public void onQuickDialEvent(final QuickDialEvent event){
		if(event != null){
			if(AppConfig.getInstance().isTablet()){
				AppContext.getMainHandler().postDelayed(new Runnable(){
					@Override
					public void run(){
						handleQuickDialEvent(event);
					}
				},100);
			}else{
				if(showing){
				AppContext.getMainHandler().post(new Runnable(){
					@Override
					public void run(){
						handleQuickDialEvent(event);
					}
				});
				}else{
					if (event.getEventType() == 1) {
	
						AppContext.getMainHandler().postDelayed(new Runnable() {
							@Override
							public void run() {
								handleQuickDialEvent(event);
							}
						}, 100);
					}
				}
			}
			
		}
	}
		/**
		 * Ignored entirely during an import, like applyData.
		 */
		private void handleQuickDialEvent(final QuickDialEvent event) {
			if(!ImportAlertController.getInstance().isImporting()){
				Logger.logDebug(logTag, "onQuickDialEvent:" + event.getEventType());
				int type = event.getEventType();
				if (type == QuickDialEvent.EVENT_FOLDER_UPDATE_UI) {
	
					if (draggedView != null &&
							draggedView instanceof MxQuickItemView &&
							getIsFolderLayoutDisplay()) {
						MxQuickItemView folderItemView = (MxQuickItemView) draggedView;
						folderItemView.requestFolderUiUpdate();
					}
					
				} else if (type == QuickDialEvent.EVENT_QUICKDIAL_DATA_UI) {
					updateData(false, 0);
					
				} else if (type == QuickDialEvent.EVENT_QUICKDIAL_UPDATE_SCROLL_HEIGHT) {
					updateScrollHeight(event.getEventData());
					
				} else if (type == QuickDialEvent.EVENT_DOWNLOAD_FINISH_UPDATE) {
					updateData(false, 0);
					
				} else if (type == QuickDialEvent.EVENT_QUICKDIAL_ADD) {
					// An add clears the cache and cancels any UPDATE_UI still queued, so an older
					// list cannot be applied over the new one. Then it schedules a short-delay
					// reload.
					QuickDialManager.getInstance().trimMemCache();
					uiHandler.removeMessages(UPDATE_UI);
					updateData(true, shortDelay);
					
				} else if (type == QuickDialEvent.EVENT_QUICKDIAL_DELETE) {
					updateData(true, shortDelay);
				}
			}
		}
	
	/**
	 * A drag event from another workspace just reloads this one. For this workspace, action 0 sets
	 * dragging and action 1 ends the drag.
	 */
	@Subscribe
	public void onQuickDialDragEvent(final DragEvent event) {
	    if (null != event) {
	        if ((event.getWorkspaceNum() != workspaceNum)) {
	            updateData(false, 0);
	        } else {
	            int what = event.getAction();
	            Logger.logDebug(logTag, "onQuickDialDragEvent:" + event.getAction());
	            if (what == 1) {
	                dragging = false;
	                savedScrollY = getWorkspaceScrollView().getScrollY();
	                
	                // Reloads when a drop needs it, and workspace 0 always reloads so its add tile
	                // and apps entry are rebuilt. Other workspaces only recompute the scroll
	                // height.
	                if (updateDataAfterDrop || workspaceNum == 0) {
	                    updateData(false, 0);
	                    updateDataAfterDrop = false;
	                } else {
                        refreshFolderState();
                    }
	                
	                if (QuickDialManager.getInstance().isLayoutFull(cellLayout)) {
	                    cellLayout.setUpdateState(DragCellLayout.STATE_NORMAL);
	                }				
	                
	                // A sync starts only when the item store reports changes made since the last
	                // sync.
	                if (QuickDialDbUtils.hasModifiedData()) {
	                    QuickDialSync.startSync(0l, true);
	                }
	                
	                notifyAddDialogStop();
	            } else if (what == 0) {
	                dragging = true;
	            }
            }
        }
	}
	
	/**
	 * Reacts to one specific sync id only, clearing the cache before an immediate reload.
	 */
	@Subscribe
	public void onSyncEvent(SyncEvent event) {
	    Logger.logInfo(logTag, "onSyncEvent");
	    if(event == null){
	        Logger.logInfo(logTag, "event == null");
	    }else{
		    Logger.logDebug(logTag, "SyncEvent:" + event.toString());
    		if (event.getSyncId() == 8388635) {
    			QuickDialManager.getInstance().trimMemCache();
    			updateData(false, 0);
            }
	    }
	}
	
	/**
	 * Only clears the cached items; the grid is not reloaded here.
	 */
	@Subscribe
	public void onAccountChangeEvent(AccountChangeEvent accountEvent ) {
	    Logger.logDebug(logTag, "onAccountChangeEvent");
	    QuickDialManager.getInstance().trimMemCache();
	}

    /**
     * Reloads the folder contents of the child at index 0, which is where addAppsEntry puts a
     * newly created apps entry.
     */
    @Subscribe
    public void onQuickDialAppUpdateEvent(QuickDialAppUpdateEvent event) {
        if (event.updateSuccess) {
            MxQuickItemView quickItem = (MxQuickItemView) cellLayout.getChildAt(0);
            if (null != quickItem) {
                quickItem.loadFolderItems();
            }
        }
    }
	
    /**
     * Each call adds another number in front of the tag, so calling it twice stacks two prefixes.
     */
    @Override
    public void setQdWorkspaceNum(int num) {
        super.setQdWorkspaceNum(num);
        logTag = num + "" + logTag;
    }
    
    /**
     * Walks up the parents to the nearest QuickDialFirstLayout and returns the bottom edge of its
     * visible rect on screen, or 0 when there is no such ancestor.
     */
    private int getBottomViewHeight() {
        ViewParent parent = this.getParent();
        while (parent != null && !(parent instanceof QuickDialFirstLayout)) {
            parent = parent.getParent();
        }
        int scrollBottom = 0;
        if (null != parent) {
            Rect scrollBounds = new Rect();
            ((View) parent).getGlobalVisibleRect(scrollBounds);
            scrollBottom = scrollBounds.bottom;
        }
        
        return scrollBottom;
    }
    
	/**
	 * A skin change clears the cached icons and reloads the grid. It also posts a successful app
	 * update event, which this class handles itself by reloading the first child's folder items.
	 */
	@Subscribe
	public void onSkinEvent(SkinEvent event){
		Logger.logDebug("event:", "接收到换肤通知");
        QuickDialManager.getInstance().trimMemCache();
		updateData(false, 0);
		MxBusProvider.getInstance().post(new QuickDialAppUpdateEvent(true));
		
	}
}
