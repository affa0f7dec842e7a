/*
 * Hosts the news channel tab strip above a ViewPager of news fragments and keeps the two pointing
 * at the same channel. initView registers on the event bus, loads the user and recommended channel
 * lists, wires the pager and the tab listener, and asks for a remote channel refresh. Account,
 * sync and channel-fetch events re-read the lists on a background thread, then post resetDataSet
 * back to the view. resetDataSet rebuilds the tabs and the pager and restores the selected channel
 * after a delay. Selection is stored in ChannelManager by channel name, and flags separate tab
 * taps from swipes for stats and for persisting the selection. onDestroy must be called to
 * unregister from the bus.
 */
package com.mx.garralia.homepage.newsinfo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.mx.garralia.R;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.event.AccountChangeEvent;
import com.mx.garralia.event.NewsChannelChangedEvent;
import com.mx.garralia.event.SyncEvent;
import com.mx.garralia.homepage.HomeViewPager;
import com.mx.garralia.homepage.NewsPageChangeListener;
import com.mx.garralia.homepage.PullScrollListener;
import com.mx.garralia.homepage.newsinfo.bean.ChannelItem;
import com.mx.garralia.homepage.newsinfo.bean.ChannelManager;
import com.mx.garralia.homepage.newsinfo.bean.GetNewsChannelEvent;
import com.mx.garralia.homepage.newsinfo.bean.NewsDataHelper;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.worker.BackgroundExecutor;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class MxInfoFlowLayout extends RelativeLayout implements PullScrollListener, NewsChannelView.ChannelSelectListener {
    private List<ChannelItem> mUserChannelItems;
    private List<ChannelItem> mSysRecChannelItems;
    private NewsPageChangeListener mNewsPageChangeListener;
    private HomeViewPager mViewPager;
    private NewsFragmentPagerAdapter mNewsFragmentPagerAdapter;
    private NewsChannelView mNewsChannelView;
    /**
     * True means the next onPageSelected counts as a swipe and reports a stat. onChannelSelected
     * clears it before a tab tap changes the page.
     */
    private boolean mIsPageChangedByScroll = true;
    /**
     * Set when a drag starts and cleared at idle or after onPageSelected, so only swipe-driven
     * page changes write the selection to ChannelManager.
     */
    private boolean mPosChangedCauseDragged = false;
    /**
     * Channel id captured when the edit screen opens and after a channel change event. It starts
     * at -1.
     */
    private int mSelectedPositionId = -1;
    /**
     * Makes onGetNewsChannelEvent reload only on the first successful result.
     */
    private boolean mChannelHasUpdated = false;
    /**
     * onSyncEvent reloads only while this is false.
     */
    private boolean mChannelHasSynced = false;

    private static final String LOG_TAG = "MxInfoFlowLayout";

    public MxInfoFlowLayout(Context context) {
        super(context);
        initView();
    }

    public MxInfoFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void setNewsPageChangeListener(NewsPageChangeListener listener) {
        this.mNewsPageChangeListener = listener;
    }

    /**
     * Order matters: the tab strip and the adapter get the new list first, then activeSelectedItem
     * restores the selection 300 ms later from the same list.
     */
    private void resetDataSet(List<ChannelItem> userChannelItems, List<ChannelItem> sysRecChannelItems) {
        mUserChannelItems = userChannelItems;
        mSysRecChannelItems = sysRecChannelItems;
        mNewsChannelView.onNewsChannelChangedEvent(mUserChannelItems);
        mNewsFragmentPagerAdapter.resetDataSet(mUserChannelItems);
        mNewsFragmentPagerAdapter.notifyDataSetChanged();
        activeSelectedItem();
    }

    @Subscribe
    public void onAccountChangeEvent(AccountChangeEvent event) {
        log("account changed, prepare to reset data set...");
        // Only an online anonymous account triggers a reload; other account changes leave the
        // current lists shown.
        if (AccountManager.getInstance().isOnlineAnonymous()) {
            // The lists are read off the UI thread, and resetDataSet is posted back because it
            // touches views and the adapter.
            BackgroundExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    final List userItems = NewsDataHelper.getInstance().getUserChannelList();
                    final List sysItems = NewsDataHelper.getInstance().getSysRecChannelList();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            resetDataSet(userItems, sysItems);
                        }
                    });
                }
            });
        }
    }

    @Subscribe
    public void onNewsChannelChangedEvent(final NewsChannelChangedEvent event) {
        post(new Runnable() {
            @Override
            public void run() {
                // The event already carries both lists, so no background read is needed. The
                // selected id is taken after the reset, from the new list.
                resetDataSet(event.mUserChannelItems, event.mSysChannelItems);
                mSelectedPositionId = getSelectedId();
            }
        });
    }

    @Subscribe
    public void onSyncEvent(SyncEvent syncEvent) {
        // Only a successful sync with this exact id triggers a reload.
        if (syncEvent != null && syncEvent.getSyncId() == 8388636 && syncEvent.getStatus() == SyncEvent.SYNC_SUCCESS) {
            if (!mChannelHasSynced) {
                BackgroundExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        final List userItems = NewsDataHelper.getInstance().getUserChannelList();
                        final List sysItems = NewsDataHelper.getInstance().getSysRecChannelList();
                        // resetDataSet is posted to the UI thread with a 100 ms delay.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                log("news sync success, prepare to notify ui...");
                                resetDataSet(userItems, sysItems);
                            }
                        }, 100);
                    }
                });
            }
        }
    }

    private void activeSelectedItemById(final int mSelectedPositonId) {
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                int order = mapIdToOrder(mSelectedPositonId);
                mViewPager.setCurrentItem(order);
                mNewsChannelView.onNewsPageChanged(order);
            }
        }, 300);
    }

    /**
     * Scans for the matching id and returns that item's order field, not its list position. If no
     * id matches, it returns 0.
     */
    private int mapIdToOrder(int selectedPositionId) {
        int order = 0;
        for (ChannelItem item : mUserChannelItems) {
            if (item.id == selectedPositionId) {
                order = item.order;
                break;
            }
        }
        return order;
    }

    /**
     * Runs 300 ms later on the UI thread and moves both the pager and the tab highlight to the
     * selected channel's order.
     */
    private void activeSelectedItem() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                int selectedIndex = getSelectedIndex();
                mViewPager.setCurrentItem(selectedIndex);
                mNewsChannelView.onNewsPageChanged(selectedIndex);
            }
        }, 300);
    }

    /**
     * Returns the selected channel's order as the pager index, or 0 when ChannelManager finds no
     * selected item.
     */
    private int getSelectedIndex() {
        int selectedIndex = 0;
        ChannelItem selectedItem = ChannelManager.getInstance().findSelectedItem(mUserChannelItems);
        if (selectedItem != null) {
            selectedIndex = selectedItem.order;
        }
        return selectedIndex;
    }

    private void initView() {
        // Registered before anything else; the matching unregister happens only in onDestroy.
        MxBusProvider.getInstance().register(this);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.news_info_main_layout, this);
        mNewsChannelView = (NewsChannelView) view.findViewById(R.id.news_channel_view);
        setNewsPageChangeListener(mNewsChannelView);
        mNewsChannelView.setChannelSelectedListener(this);

        mUserChannelItems = NewsDataHelper.getInstance().getUserChannelList();
        mSysRecChannelItems = NewsDataHelper.getInstance().getSysRecChannelList();
        mNewsChannelView.setChannelMoreListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current selection is saved before the editor opens. Both lists are cast to
                // ArrayList, so they must be ArrayList instances or a ClassCastException is
                // thrown. The context must be an Activity, and the result comes back with request
                // code 1.
                mSelectedPositionId = getSelectedId();
                Intent eidtIntent = new Intent(getContext(), ChannelEditActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("news_channel_user", (ArrayList) mUserChannelItems);
                bundle.putParcelableArrayList("news_channel_sys", (ArrayList) mSysRecChannelItems);
                eidtIntent.putExtras(bundle);
                ((Activity) getContext()).startActivityForResult(eidtIntent, 1);
            }
        });

        mViewPager = (HomeViewPager) view.findViewById(R.id.news_view_pager);
        mNewsChannelView.setChannelData(mUserChannelItems);
        // The context must be a FragmentActivity so the adapter can use its support fragment
        // manager.
        mNewsFragmentPagerAdapter = new NewsFragmentPagerAdapter(((FragmentActivity) getContext()).getSupportFragmentManager(), mUserChannelItems);
        mNewsFragmentPagerAdapter.setCurrentItem(mViewPager.getCurrentItem());
        mViewPager.setAdapter(mNewsFragmentPagerAdapter);
        // Keeps up to three pages on each side of the current one alive.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.addOnPageChangeListener(mOnPageChangeListener);
        // Swiping stays off until onStatusChanged receives Close.
        mViewPager.setPagingEnable(false);
        activeSelectedItem();
        // The result comes back through onGetNewsChannelEvent, which reloads the lists once.
        NewsDataHelper.getInstance().getNewsChannelFromRemote();
    }

    /**
     * Falls back to id 1 when no channel is marked selected, unlike getSelectedIndex, which falls
     * back to 0.
     */
    private int getSelectedId() {
        int selectedId = 1;
        ChannelItem selectedItem = ChannelManager.getInstance().findSelectedItem(mUserChannelItems);
        if (selectedItem != null) {
            selectedId = selectedItem.id;
        }
        return selectedId;
    }

    @Subscribe
    public void onGetNewsChannelEvent(GetNewsChannelEvent event) {
        // A failed result leaves the flag unset, so a later successful result can still reload.
        if (event.result && !mChannelHasUpdated) {
            mChannelHasUpdated = true;
            BackgroundExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    final List userItems = NewsDataHelper.getInstance().getUserChannelList();
                    final List sysItems = NewsDataHelper.getInstance().getSysRecChannelList();
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            resetDataSet(userItems, sysItems);
                        }
                    }, 100);
                }
            });
        }
    }

    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int position) {
            // onChannelSelected clears the flag before a page-changing setCurrentItem, so a tab tap is not counted
            // as a scroll switch. Resetting the flag makes the next change count as a scroll
            // again.
            if (mIsPageChangedByScroll) {
                StatsReporter.report("news_scroll_to_switch_channel");
            } else {
                mIsPageChangedByScroll = true;
            }
            if (mNewsPageChangeListener != null) {
                mNewsPageChangeListener.onNewsPageChanged(position);
            }
            if (mPosChangedCauseDragged) {
                // Persists the swiped-to page's channel by name; the position is used as an index
                // into mUserChannelItems.
                ChannelManager.getInstance().setSelectedItem(mUserChannelItems, mUserChannelItems.get(position).name);
                mPosChangedCauseDragged = false;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // States other than DRAGGING and IDLE, such as SETTLING, leave the flag unchanged, so
            // a fling still counts as a drag when onPageSelected fires.
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                mPosChangedCauseDragged = true;
            } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                mPosChangedCauseDragged = false;
            }
        }
    };

    @Override
    public void onChannelSelected(int position) {
        if (mViewPager != null) {
            // Tapping the tab already shown leaves the flag true, because no page change follows
            // to reset it. Tapping page 4 while on page 2 sets it false; onPageSelected(4) then
            // skips the stat and sets it back to true.
            this.mIsPageChangedByScroll = mViewPager.getCurrentItem() == position;
            mViewPager.setCurrentItem(position);
        }
        // Runs even when the pager is null; the position must be a valid index into
        // mUserChannelItems.
        ChannelManager.getInstance().setSelectedItem(mUserChannelItems, mUserChannelItems.get(position).name);
    }

    @Override
    public void onPull(int offset, int total) {
        // Moves the tab strip up in proportion to the pull. An offset of 50 of 200 with a 120 px
        // strip gives 30 px upward.
        int newOffset = (int) (((float) offset / total) * mNewsChannelView.getHeight());
        mNewsChannelView.setTranslationY(-newOffset);
    }

    public void onDestroy() {
        MxBusProvider.getInstance().unregister(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void onStatusChanged(PullScrollListener.PullStatus newStatus) {
        String status = "";
        switch (newStatus) {
            case Open:
                status = "open";
                if (mViewPager != null) {
                    mViewPager.setPagingEnable(false);
                }
                break;
            case Close: {
                if (mViewPager != null) {
                    mViewPager.setPagingEnable(true);
                }
                status = "close";
            }
            break;
            case Scrolling: {
                if (mViewPager != null && mViewPager.getCurrentItem() != 0) {
                }
                status = "scrolling";
            }
            break;
            default:
                break;
        }
        Logger.logInfo("hello world", "status= " + status);
    }

    private void log(String message) {
        Logger.logInfo(LOG_TAG, message);
    }

    public NewsFragment getActiveFragment() {
        Logger.logDebug(LOG_TAG,"getActiveFragment:"+mViewPager.getCurrentItem());
        // Asks the adapter for the fragment at the current page, and returns null when it is not a
        // NewsFragment.
        Fragment fragment = (Fragment) mNewsFragmentPagerAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
        return fragment instanceof NewsFragment ? (NewsFragment) fragment : null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NewsFragment newsFragment = getActiveFragment();
        // Key events go to the active news fragment first, and to the default handling only when
        // there is none.
        return newsFragment != null ? newsFragment.onKeyDown(keyCode, event) : super.onKeyDown(keyCode, event);
    }

    public boolean isTop() {
        NewsFragment newsFragment = getActiveFragment();
        // Reports false when no NewsFragment is active.
        return newsFragment != null ? newsFragment.isTop() : false;
    }
}
