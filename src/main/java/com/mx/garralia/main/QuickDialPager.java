/*
 * Fragment hosting a two-page ViewPager, with QuickDialFirstLayout at index 0 and
 * QuickDialSecondLayout at index 1. It routes lifecycle, key and back events to whichever page
 * onPageSelected last recorded. During a swipe, DisguiseScrollHelper overlays a bitmap snapshot of
 * the first page's top area and shifts it vertically in step with the swipe, bridging the
 * different heights of the two pages' top layouts. Pager swipe locking follows Otto bus events and
 * the hideNews setting; the fragment registers on the bus in onCreate and unregisters in
 * onDestroy. The SearchBarAnimatable callbacks slide the current page up to its search bar and
 * back down.
 */
package com.mx.garralia.main;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.mx.garralia.R;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.event.AddQuickDialItemDialogStopEvent;
import com.mx.garralia.event.NewsStateChangedEvent;
import com.mx.garralia.event.SettingChangeEvent;
import com.mx.garralia.homepage.homemainview.HomePagerAdapter;
import com.mx.garralia.homepage.hometop.MxHomeSearchPanel;
import com.mx.garralia.intent.DisplayUtils;
import com.mx.garralia.quickdial.QuickDialEvent;
import com.mx.garralia.quickdial.QuickDialSecondLayout;
import com.mx.garralia.quickdial.QuickDialStateListener;
import com.mx.garralia.quickdial.core.DragEvent;
import com.mx.garralia.quickdial.core.QuickDialLockEvent;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.widget.BackPressHandler;
import com.mx.garralia.widget.IViewGroupState;
import com.mx.garralia.widget.viewpager.MxViewPager;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.Logger;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class QuickDialPager extends Fragment implements SearchBarAnimatable, QuickDialStateListener, BackPressHandler {

    private static final String LOG_TAG = "QuickDialPager";

    /**
     * Overlay that shows the snapshot of the first page's top layout during swipes. It is hidden
     * again when the swipe offset returns to 0.
     */
    private ImageView disguiseSearchPanel;
    private DisguiseScrollHelper scrollHelper;

    private QuickDialFirstLayout firstLayout = null;

    private QuickDialSecondLayout secondLayout = null;

    private MxViewPager viewPager;

    /**
     * Last seen hideNews value. onResume compares it with the current setting and posts a data-UI
     * event only when it changed.
     */
    private boolean scrollLockEnabled = false;

    private boolean visibleHintFlag = false;

    /**
     * Either 0 or 1, updated only in onPageSelected. Key and back handling route on it.
     */
    private int currentPage = 0;

    /**
     * The page that receives onResume and onPause. It starts as the first page and is cast to a
     * View by getCurrentView.
     */
    private IViewGroupState currentLayout = null;

    /**
     * The search bar's distance below the status bar, measured in onDataRefresh. onLayoutChanged
     * skips its animation while this is still 0.
     */
    private int searchBarOffset;

    private static final String TAG_Y = "COORDINATOR_Y";

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            Logger.logInfo(LOG_TAG, "onPageScrolled--position:" + position);
            // Order matters here. onScrollOffset compares the new offset with lastOffset, which
            // updatePanelPosition then overwrites. In the reverse order both values would be equal
            // and the panel would never show or hide.
            scrollHelper.onScrollOffset(positionOffset);
            scrollHelper.updatePanelPosition(positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            Logger.logDebug(LOG_TAG, "onPageSelected:" + position);
            // Resumes the selected page and pauses the other one. Selecting page 1 also posts a
            // data-UI refresh and reports a stat. Positions other than 0 and 1 only update
            // currentPage.
            if (position == 0) {
                firstLayout.onResume();
                secondLayout.onPause();
                currentLayout = firstLayout;
            } else if (position == 1) {
                secondLayout.onResume();
                firstLayout.onPause();
                currentLayout = secondLayout;
                MxBusProvider.getInstance().post(new QuickDialEvent(QuickDialEvent.EVENT_QUICKDIAL_DATA_UI));
                StatsReporter.report("quick_dial_pager_scroll_to_two");
            }
            currentPage = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            Logger.logDebug(LOG_TAG, "onPageScrollStateChanged:" + state);
            // A finger starting to drag the pager posts AddQuickDialItemDialogStopEvent on the
            // bus.
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                MxBusProvider.getInstance().post(new AddQuickDialItemDialogStopEvent());
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.home_view_pager, null);
        viewPager = (MxViewPager) content.findViewById(R.id.home_view_pager);
        disguiseSearchPanel = (ImageView) content.findViewById(R.id.home_disguise_searchpanel);
        firstLayout = (QuickDialFirstLayout) inflater.inflate(R.layout.quick_dial_first_page, null);
        currentLayout = firstLayout;
        secondLayout = new QuickDialSecondLayout(getContext());
        // The page order in viewList fixes the positions that the listener and currentPage rely
        // on.
        List<View> viewList = new ArrayList<>();
        viewList.add(firstLayout);
        viewList.add(secondLayout);
        HomePagerAdapter pagerAdapter = new HomePagerAdapter(viewList);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(pageChangeListener);
        // Seeded from hideNews here so the first onResume posts nothing unless the setting has
        // changed since.
        scrollLockEnabled = BrowserSettings.getInstance().hideNews;
        return content;
    }

    @Subscribe
    public void onNewsStateChangedEvent(NewsStateChangedEvent event) {
        // Closing news locks swiping between the pages, and any other status unlocks it. The null
        // check covers events that arrive after onCreate registers the fragment but before the
        // view exists.
        if (viewPager != null) {
            Logger.logDebug("devuser", "need locked = " + (event.mStatus == NewsStateChangedEvent.Status.Close));
            viewPager.setLockScroll(event.mStatus == NewsStateChangedEvent.Status.Close);
        }
    }

    public void lockFirstPageScroll() {
        // Locks only while the first page is the one showing.
        if (currentPage == 0 && firstLayout != null) {
            firstLayout.setHomeScrollLocked(true);
        }
    }

    public boolean isFirstPageAtTop() {
        return firstLayout.isScrollAtTop();
    }

    public boolean isAnyFolderShown() {
        // True if the first page's folder is not idle, or if the second page reports a folder that
        // is not closable.
        return firstLayout.isFolderOpen() || secondLayout.isFolderNotClosable();
    }

    public void setFolderLocked(boolean locked) {
        // Acts on the first page's folder when it is open. Otherwise it passes locked to the
        // second page's closeFolder, and only when that page reports such a folder.
        if (firstLayout.isFolderOpen()) {
            firstLayout.setFolderLocked(locked);
        } else {
            if (secondLayout.isFolderNotClosable()) {
                secondLayout.closeFolder(locked);
            }
        }
    }

    @Override
    public void setUserVisible(boolean locked) {

    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logDebug(LOG_TAG, "onResume");
        if (currentLayout != null) {
            currentLayout.onResume();
        }
        boolean needLock = BrowserSettings.getInstance().hideNews;
        if (needLock != scrollLockEnabled) {
            scrollLockEnabled = needLock;
            MxBusProvider.getInstance().post(new QuickDialEvent(QuickDialEvent.EVENT_QUICKDIAL_DATA_UI));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.logDebug(LOG_TAG, "onPause");
        if (currentLayout != null) {
            currentLayout.onPause();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding the fragment unlocks whichever folder setFolderLocked finds.
        if (hidden) {
            setFolderLocked(false);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here means bus handlers can run before onCreateView. scrollHelper is also
        // created here, so the page listener has it once the views exist.
        MxBusProvider.getInstance().register(this);
        scrollHelper = new DisguiseScrollHelper();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters before the pages are destroyed, so no bus handler reaches them afterwards.
        MxBusProvider.getInstance().unregister(this);
        if (firstLayout != null) {
            firstLayout.onDestroy();
        }
        if (secondLayout != null) {
            secondLayout.onDestroy();
        }
    }

    @Override
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        // Sends the key to the visible page. Returns false when currentPage is neither 0 nor 1, or
        // when that page is missing.
        if (currentPage == 0) {
            if (firstLayout != null) {
                return firstLayout.onKeyDown(keyCode, event);
            }
        } else if (currentPage == 1) {
            if (secondLayout != null) {
                return secondLayout.onKeyDown(keyCode, event);
            }
        }
        return false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Logger.logDebug(LOG_TAG, "setUserVisibleHint" + isVisibleToUser);
        if (!visibleHintFlag) {


        }
    }

    @Subscribe
    public void onDragEvent(DragEvent dragEvent) {
        int index = dragEvent.getAction();
        // Drag action 0 locks pager swiping and 1 unlocks it, so a quick-dial drag does not turn
        // the page. Other actions change nothing.
        if (index == 0) {
            viewPager.setLockScroll(true);
        } else if (index == 1) {
            viewPager.setLockScroll(false);
        }
    }

    @Subscribe
    public void onLockQuickDialPagerEvent(QuickDialLockEvent lockEvent) {
        if (lockEvent.isLocked()) {
            viewPager.setLockScroll(true);
        } else {
            viewPager.setLockScroll(false);
        }
    }

    @Subscribe
    public void onSettingChanged(SettingChangeEvent settingChangeEvent) {
        // Any setting change returns to the first page and reapplies the hideNews lock.
        boolean isLockScroll = BrowserSettings.getInstance().hideNews;
        if (viewPager != null) {
            viewPager.setCurrentItem(0);
            viewPager.setLockScroll(isLockScroll);
        }
    }

    @Override
    public boolean handlerBackPress() {
        // On the first page the press counts as handled if a folder or the scroll view handled it.
        // On the second page the result is that layout's isAtTop.
        if (currentPage == 0) {
            if (firstLayout != null) {
                return firstLayout.isAnyPanelOpen();
            }
        } else if (currentPage == 1) {
            if (secondLayout != null) {
                return secondLayout.isAtTop();
            }
        }
        return false;
    }

    @Override
    public void onDataRefresh() {
        // Measures the search bar's screen y minus the status bar height. For example, a bar at
        // 300 px with a 60 px status bar gives searchBarOffset 240, and the page then slides up
        // 240 px over 200 ms, accelerating. The alpha animator is scheduled 120 ms after the set
        // starts. The current page must contain the quick_search_bar view.
        View currentView = getCurrentView();
        View searchBar = currentView.findViewById(R.id.quick_search_bar);
        int[] locationInWindow = new int[2];
        searchBar.getLocationOnScreen(locationInWindow);
        searchBarOffset = locationInWindow[1] - DisplayUtils.getStatusBarHeight(getActivity());
        ObjectAnimator moveUpAnimator = ObjectAnimator.ofFloat(currentView, "translationY", 0 - searchBarOffset);
        moveUpAnimator.setDuration(200);
        moveUpAnimator.setInterpolator(new AccelerateInterpolator());

        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(currentView, "alpha", 1f);
        alphaAnimator.setDuration(80);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(moveUpAnimator);
        animatorSet.play(alphaAnimator).after(120);
        animatorSet.start();
    }

    @Override
    public void onLayoutChanged() {
        // Slides the page back to translationY 0 while alpha runs alongside it. searchBarOffset is
        // left as it is, so later calls animate again.
        View currentView = getCurrentView();
        if (searchBarOffset != 0) {
            ObjectAnimator moveDownAnimator = ObjectAnimator.ofFloat(currentView, "translationY", 0f);
            moveDownAnimator.setDuration(200);
            moveDownAnimator.setInterpolator(new DecelerateInterpolator());

            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(currentView, "alpha", 1f);
            alphaAnimator.setDuration(80);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.play(moveDownAnimator).with(alphaAnimator);
            animatorSet.start();
        }
    }

    @Override
    public int getItemCount() {
        // Returns the x of the search icon from an MxHomeSearchPanel search bar. It returns 0 when
        // the bar is absent or of another type.
        View currentView = getCurrentView();
        View view = currentView.findViewById(R.id.quick_search_bar);
        int xOfSearchIcon = 0;
        if (view != null && view instanceof MxHomeSearchPanel) {
            MxHomeSearchPanel searchPanel = MxHomeSearchPanel.class.cast(view);
            xOfSearchIcon = searchPanel.getXOfSearchIcon();
        }
        return xOfSearchIcon;
    }

    private View getCurrentView() {
        // Both pages are Views, so the cast holds. Before onCreateView both fields are null and
        // this returns null.
        if (currentLayout != null) {
            return View.class.cast(currentLayout);
        }
        return firstLayout;
    }


    /**
     * Tracks the pager's swipe offset to show, move and hide the disguise panel. lastOffset holds
     * the previous positionOffset.
     */
    class DisguiseScrollHelper {

        private float lastOffset;

        /**
         * @param offset 由0变为非0时打开disguisePanel，由非0变为0时关闭disguisePanel
         */
        public void onScrollOffset(float offset) {
            // For example, 0 → 0.1 as a swipe starts shows the panel, and 0.3 → 0 as it settles
            // hides it. Exceptions from taking the snapshot are caught, so the swipe goes on.
            if (lastOffset == 0 && offset != 0) {
                try {
                    showDisguisePanel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (lastOffset != 0 && offset == 0) {
                hideDisguisePanel();
            }
        }

        private void showDisguisePanel() {
            View topLayout = firstLayout.getTopLayout();
            if (topLayout != null) {
                // Snapshot steps: build the drawing cache, copy its width × height region into a
                // new bitmap, then destroy the cache; the copy is what the overlay keeps.
                topLayout.buildDrawingCache();
                topLayout.setDrawingCacheEnabled(true);
                Bitmap drawingCache = topLayout.getDrawingCache();
                Bitmap bmp = Bitmap.createBitmap(drawingCache, 0, 0, topLayout.getWidth(),
                        topLayout.getHeight());
                topLayout.destroyDrawingCache();
                disguiseSearchPanel.setImageBitmap(bmp);
                // Swaps the real tops for the snapshot: the first page's home scroll is shown and
                // the second page's top is hidden. The start y is 0 on page 0 and minus the height
                // difference on page 1, which matches where updatePanelPosition leaves it after a
                // full swipe.
                firstLayout.showHomeScroll();
                secondLayout.hideTopLayout();
                disguiseSearchPanel.setVisibility(View.VISIBLE);
                if (currentPage == 0) {
                    disguiseSearchPanel.setY(0);
                } else if (currentPage == 1) {
                    disguiseSearchPanel.setY(-getSearchPanelOffset());
                }
            }
        }

        private void hideDisguisePanel() {
            firstLayout.hideHomeScroll();
            secondLayout.showTopLayout();
            disguiseSearchPanel.setVisibility(View.GONE);
        }

        private void updatePanelPosition(float degree) {
            // Moves the panel up by the change in offset times the height difference. With a
            // difference of 80 px, going from 0.2 to 0.5 moves it up 24 px. On a jump from 0, such
            // as a swipe back from page 1 first reported as 0.9, the old offset counts as 1, so
            // the panel moves down 8 px. On the jump back to 0 when page 1 settles after 0.8, the
            // step counts as 0.2 and moves it up 16 px.
            Logger.logInfo(LOG_TAG, "degree = " + degree);
            float mDiffDegree = degree - lastOffset;
            Logger.logInfo(LOG_TAG, "mDiffDegree = " + mDiffDegree);
            // A jump of more than half a page is measured against the nearer page edge
            if (Math.abs(mDiffDegree) > 0.5) {
                if (lastOffset == 0) {
                    lastOffset = 1;
                    mDiffDegree = degree - lastOffset;
                } else if (degree == 0) {
                    mDiffDegree = 1 - lastOffset;
                } else {
                    mDiffDegree = degree - lastOffset;
                }
            }
            Logger.logInfo(LOG_TAG, "getTwoSearchPanelHeightDiff = " + getSearchPanelOffset());
            float offset = mDiffDegree * getSearchPanelOffset();
            disguiseSearchPanel.setY(disguiseSearchPanel.getY() - offset);
            Logger.logInfo(LOG_TAG, "mDisguiseSearchPanel - Y" + disguiseSearchPanel.getY());
            lastOffset = degree;
        }

        private int getSearchPanelOffset() {
            // The first top's height minus the second top's height, e.g. 200 - 120 = 80 px. It is
            // 0 when the first page has no top layout, and negative if the second top is taller.
            int offset = 0;
            View topLayout = firstLayout.getTopLayout();
            if (topLayout != null) {
                offset = topLayout.getHeight() - getSecondTopHeight();
            }
            return offset;
        }

        private int getSecondTopHeight() {
            return secondLayout.getTopLayout().getHeight();
        }

    }
}
