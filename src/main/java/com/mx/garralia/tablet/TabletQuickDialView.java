/*
 * Builds the tablet home page: a frame that inflates the home layout, with its search panel,
 * optional hot-word row and quick-dial drag layer, and then stacks a hidden folder overlay above
 * it. setupUI links the drag layer and the folder to each other and to this view, so drag-and-drop
 * and folder opening go through this layout. A bus subscription, guarded by a flag across attach
 * and detach, rebuilds the hot-word row when address data reports an empty action and query.
 * Orientation changes recompute the horizontal padding so the content keeps its portrait width in
 * landscape.
 */
package com.mx.garralia.tablet;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mx.garralia.R;
import com.mx.garralia.address.AddressEvents;
import com.mx.garralia.address.HotWordItem;
import com.mx.garralia.address.SearchDataProvider;
import com.mx.garralia.address.SearchHistoryManager;
import com.mx.garralia.address.model.Suggestion;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.event.OpenUrlEvent;
import com.mx.garralia.quickdial.MxQuickDialDragFolder;
import com.mx.garralia.quickdial.MxQuickDialDragLayer;
import com.mx.garralia.quickdial.QuickDialManager;
import com.mx.garralia.quickdial.QuickDialPullScrollView;
import com.mx.garralia.quickdial.core.DragItemView;
import com.mx.garralia.quickdial.core.DragLayerLayout;
import com.mx.garralia.widget.AdaptiveTextGroup;
import com.mx.garralia.widget.IViewGroupState;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.BitmapUtils;
import com.mx.brisarex.worker.BackgroundExecutor;
import com.squareup.otto.Subscribe;

public class TabletQuickDialView extends DragLayerLayout implements IViewGroupState {

    private static final String LOG_TAG = "QuickDialSecondLayout";

    private ViewGroup homePage;
    private QuickDialPullScrollView scrollView = null;
    private MxQuickDialDragLayer dragLayer = null; // 拖拽区域中心布局view
    private MxQuickDialDragFolder dragFolder = null; // 文件夹层显示层

    private TabletSearchPanel searchPanel = null;
    private SearchDataProvider hotWordSource;
    // 转屏
    private int orientation;
    private AdaptiveTextGroup hotWordGroup = null;
    /**
     * True while this view is registered with MxBusProvider; setupUI registers at once, so
     * onAttachedToWindow registers again only after a detach has unregistered, which avoids a
     * double registration.
     */
    private boolean busRegistered = false;

    public TabletQuickDialView(Context context) {
        super(context);
        setupUI();
    }

    public TabletQuickDialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI();
    }

    public TabletQuickDialView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI();
    }

    /**
     * Order matters: the drag layer must be looked up before initDragFolder, which passes the
     * folder to dragLayer.setFolderLayer, and updateScrollForY pads both homePage and dragFolder,
     * so it runs last.
     */
    public void setupUI() {
        MxBusProvider.getInstance().register(this);
        busRegistered = true;
        setWorkspaceNum(0);
        homePage = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.tablet_home_page, this, false);
        this.addView(homePage, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        scrollView = (QuickDialPullScrollView) homePage.findViewById(R.id.qd_second_scrollview_id);
        initSearchPanel(homePage);
        // Hot words are bound only under a Chinese locale; otherwise hotWordGroup stays null and
        // refreshHotWords does nothing.
        if (com.mx.garralia.analytics.AppConfig.isChineseLocale()) {
            bindHotWords();
        }
        initDragLayer(homePage);
        initDragFolder();
        // The inherited folderDragController is pointed at the drag layer that initDragLayer just
        // looked up.
        folderDragController = dragLayer;

        orientation = getContext().getResources().getConfiguration().orientation;
        // In portrait the inflated homePage padding and the folder padding set in initDragFolder
        // are kept; any other orientation is padded here at once.
        if (orientation != Configuration.ORIENTATION_PORTRAIT) {
            updateScrollForY(orientation);
        }
    }

    /**
     * Only an event whose action and query are both empty rebuilds the hot-word row; every other
     * address change is ignored.
     */
    @Subscribe
    public void onDataChanged(AddressEvents.DataChangedEvent suggestion) {
        if (TextUtils.isEmpty(suggestion.action) && TextUtils.isEmpty(suggestion.query)) {
            bindHotWords();
        }
    }

    /**
     * The provider is created and loaded only on the first call and reused afterwards; the row is
     * configured and made visible only when the provider has recent items, otherwise no source or
     * click listener is set.
     */
    private void bindHotWords() {
        if (hotWordSource == null) {
            hotWordSource = new SearchDataProvider();
            hotWordSource.loadAll();
        }

        if (hotWordSource.hasRecent()) {
            hotWordGroup = (AdaptiveTextGroup) homePage.findViewById(R.id.tablet_hotword_group);
            ViewGroup.MarginLayoutParams layoutParams = (MarginLayoutParams) hotWordGroup.getLayoutParams();
            int margin = AppContext.getDimensionPixelSize(R.dimen.qd_item_margin);
            layoutParams.setMargins(margin,0, margin, 0);
            hotWordGroup.setLimitRows(1);
            hotWordGroup.setVisibility(VISIBLE);
            hotWordGroup.setAlignMode(1);
            hotWordGroup.setPaddingMode(2);
            hotWordGroup.setSource(hotWordSource.getRecent());
            hotWordGroup.setOnItemClickListener(new AdaptiveTextGroup.OnItemClickListener() {
                @Override
                public void onItemClick(AdaptiveTextGroup.TextItem textItem) {
                    // Every click is reported, but only a HotWordItem is stored in search history
                    // and opened through an OpenUrlEvent carrying its text.
                    StatsReporter.report("relative_search_word");
                    if (textItem != null && textItem instanceof HotWordItem) {
                        recordSearchWord((Suggestion) textItem);
                        MxBusProvider.getInstance().post(new OpenUrlEvent(((Suggestion) textItem).text, OpenUrlEvent.isTabletPhoneNew()));
                    }
                }
            });
        }
    }

    /**
     * recordVisit runs on BackgroundExecutor instead of inside the click handler.
     */
    private void recordSearchWord(final Suggestion hotwordItem) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                SearchHistoryManager.getInstance().recordVisit(hotwordItem);
            }
        });
    }

    /**
     * hotWordGroup is assigned only after bindHotWords has created hotWordSource, so a non-null
     * group means the source exists; this reloads data and does not rebind the row.
     */
    public void refreshHotWords() {
        if (hotWordGroup != null) {
            hotWordSource.loadAll();
        }
    }

    /** 初始化文件夹打开时的布局 **/
    private void initDragFolder() {
        // scrollView serves only as the parent for layout params (attach is false); the folder is
        // then added to this frame after homePage, so it draws above the home page when shown.
        dragFolder = (MxQuickDialDragFolder) LayoutInflater.from(getContext()).inflate(R.layout.qd_dial_folder, scrollView,
                false);
        dragFolder.setPadding(0, 0, 0, 0);
        this.addView(dragFolder, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Replaces the zero padding above with the tablet home margin on both sides, the same
        // padding updateScrollForY uses outside landscape.
        int marginHori= AppContext.getDimensionPixelSize(R.dimen.tablet_home_margin);
        dragFolder.setPadding(marginHori, 0, marginHori, 0);

        dragFolder.setVisibility(View.GONE);

        // The drag layer learns its folder overlay, and the folder gets this layout as its drag
        // layer and the drag layer as its quick-dial layer.
        dragLayer.setFolderLayer(dragFolder);
        dragFolder.setDragLayer(this);
        dragFolder.setQuickDialLayer(dragLayer);
    }

    /** 初始化拖动层 **/
    private void initDragLayer(ViewGroup layout) {
        dragLayer = (MxQuickDialDragLayer) layout.findViewById(R.id.quick_dial_drag_id);
        if (dragLayer != null) {
            dragLayer.reload();
            dragLayer.setQdWorkspaceNum(0);
            dragLayer.setDragLayerLayout(this);
        }
    }

    private void initSearchPanel(ViewGroup layout) {
        searchPanel = (TabletSearchPanel) layout.findViewById(R.id.tablet_search_panel);
        // The panel's id is reassigned to R.id.quick_search_bar at runtime, so lookups by that id
        // reach this panel.
        searchPanel.setId(R.id.quick_search_bar);
    }

    /**
     * Returns true when back was consumed: an open folder is closed first; otherwise the scroll
     * view decides, and false comes back only when there is no scroll view.
     */
    public boolean handleBack() {
        if (dragFolder != null && dragFolder.getIsFolderLayoutDisplay()) {
            dragFolder.closeFolder(true);
            return true;
        } else if (scrollView != null) {
            return scrollView.handleBack();
        }
        return false;
    }

    @Override
    public boolean onLongClick(View v) {
        // Only a DragItemView starts a drag through QuickDialManager, with this layout and the
        // scroll view; a long click on any other view is reported as consumed without action.
        if (v instanceof DragItemView) {
            return QuickDialManager.getInstance().beginDragOnView(v, this, scrollView);
        }
        return true;
    }

    @Override
    public void onResume() {
        scrollView.onResume();
    }

    @Override
    public void onPause() {
        scrollView.onPause();
        dragFolder.onPause();
    }

    public View getTopLayout() {
        return searchPanel;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!busRegistered) {
            MxBusProvider.getInstance().register(this);
            busRegistered = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (busRegistered) {
            MxBusProvider.getInstance().unregister(this);
            busRegistered = false;
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Acts only when the orientation really changes, so other configuration changes keep the
        // current padding.
        if (newConfig.orientation != orientation) {
            orientation = newConfig.orientation;
            updateScrollForY(orientation);
        }
    }

    private void updateScrollForY(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

            // Example: a 1280x800 screen with a 40px margin gives screenWidth 800, screenHeight
            // 1280, portWidth 800-80=720 and yPadding (1280-720)/2=280, so the landscape content
            // stays 720px wide, as in portrait.
            Point point = BitmapUtils.getScreenSize(getContext());
            // Taking the shorter side as width and the longer as height makes the result
            // independent of how getScreenSize reports the current rotation.
            int screenWidth = point.x < point.y ? point.x : point.y;
            int screenHeight = point.x < point.y ? point.y : point.x;
            int portWidth = screenWidth - AppContext.getDimensionPixelSize(R.dimen.tablet_home_margin) * 2;
            int yPadding = (screenHeight - portWidth) / 2;
            homePage.setPadding(yPadding, 0, yPadding, 0);
            dragFolder.setPadding(yPadding, 0, yPadding, 0);
        } else {
            // Any orientation other than landscape uses the plain tablet margin on both sides.
            int margin = AppContext.getDimensionPixelSize(R.dimen.tablet_home_margin);
            homePage.setPadding(margin, 0, margin, 0);
            dragFolder.setPadding(margin, 0, margin, 0);
        }
    }
}
