/*
 * Shows one news channel as a pull-to-refresh list: it loads from a local cache first, then from
 * the network, and pages in older items as the user reaches the bottom. Lifecycle callbacks, bus
 * events, the reload button and the scroll and refresh listeners only post message codes to
 * mHandler. The handler runs on the thread that created the fragment, starts background work
 * through fetchNewsItem or loadHistoryData, and applies each result to mNewsList and the adapter.
 * Workers report back by posting result codes, so new items reach mNewsList only inside the
 * handler. mIsDataLoaded, mStartLoadingRemoteData and mHasNoMoreNews carry load state between
 * these paths, and setChannelItem must run before loading because its category keys every fetch
 * and cache call.
 */
package com.mx.garralia.homepage.newsinfo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.event.HomePerformOpenEvent;
import com.mx.garralia.event.NetworkEvent;
import com.mx.garralia.event.NewsStateChangedEvent;
import com.mx.garralia.event.SwitchHomePageEvent;
import com.mx.garralia.core.ForegroundActivityTracker;
import com.mx.garralia.ImageLoader;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.widget.ToastManager;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.homepage.newsinfo.bean.ChannelItem;
import com.mx.garralia.homepage.newsinfo.bean.DetailNewsItem;
import com.mx.garralia.homepage.newsinfo.bean.NewsDataHelper;
import com.mx.garralia.homepage.newsinfo.bean.NewsItem;
import com.mx.garralia.widget.pulltorefresh.MxPullToRefreshView;
import com.mx.garralia.widget.pulltorefresh.MxRefreshLayout;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.dataurl.NetworkUtils;
import com.mx.brisarex.utils.BitmapUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.worker.BackgroundExecutor;
import com.squareup.otto.Subscribe;

import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

public class NewsFragment extends Fragment {

    private static final String LOG_TAG = "NewsFragment";
    private static final String TAG = "NewsFragment";
    private Context mContext;

    /**
     * Result codes for the initial network load, posted by fetchNewsItem, or by loadFromRemote
     * when there is no network.
     */
    private static final int LOAD_NEWS_DATA_SUCCESS = 1;
    private static final int LOAD_NEWS_DATA_FAILED = 2;

    /**
     * REFRESH_DATA_FROM_TOP asks the handler to start a pull-down fetch. The _SUCCESS and _FAILED
     * codes carry that fetch's outcome back from the worker thread.
     */
    private static final int REFRESH_DATA_FROM_TOP = 3;
    private static final int REFRESH_DATA_FROM_TOP_SUCCESS = 4;
    private static final int REFRESH_DATA_FROM_TOP_FAILED = 5;

    /**
     * Same trio for paging older items at the bottom; the _SUCCESS message carries only the newly
     * fetched page in msg.obj.
     */
    private static final int REFRESH_DATA_FROM_BOTTOM = 6;
    private static final int REFRESH_DATA_FROM_BOTTOM_SUCCESS = 7;
    private static final int REFRESH_DATA_FROM_BOTTOM_FAILED = 8;

    /**
     * LOAD_NEWS_HISTORY_SUCCESS carries the cached list in obj and a 1/0 "also load remote" flag
     * in arg1. LOAD_NEWS_DATA_START makes the handler begin the full network load.
     */
    private static final int LOAD_NEWS_HISTORY_SUCCESS = 9;
    private static final int LOAD_NEWS_HISTORY_FAILED = 10;
    private static final int LOAD_NEWS_DATA_START = 11;

    private ViewGroup mEmptyLayout;
    private Button mReloadBtn;
    private RecyclerView mListView;
    private TextView mEmptyView;
    private MxRefreshLayout mMxRefreshLayout;

    /**
     * Channel name copied from setChannelItem. fetchNewsItem does nothing while it is empty, and
     * every cache read, save and prune is keyed by it.
     */
    private String mCategory;
    /**
     * List that backs the adapter. The adapter adds one footer row after it, so the footer sits at
     * position mNewsList.size(); onDestroyView clears it and sets it to null.
     */
    private List<NewsItem> mNewsList;
    private NewsRecyclerViewAdapter mNewsRecyclerViewAdapter;
    private ImageLoader mImageLoader;
    /**
     * Number of items requested per pull-down; onCreateView overwrites it with 10.
     */
    private int mRefreshNewItemNum = 3;

    private ChannelItem mChannelItem;
    /**
     * Created lazily on a worker thread by the first bottom fetch and set to return 10 items per
     * call.
     */
    private NewsHistoryFetcher mNewsHistoryFetcher;
    /**
     * Once true, refreshDataFromBottom stops posting requests and the footer shows the
     * no-more-news text. No code in this class sets it back to false.
     */
    private boolean mHasNoMoreNews = false;
    private boolean mIsFirstShowPage;
    /**
     * Last status seen from NewsStateChangedEvent, so state-change work runs only when the status
     * actually changes.
     */
    private NewsStateChangedEvent.Status mStatus = NewsStateChangedEvent.Status.Open;

    /**
     * True until the first setUserVisibleHint(true) has been handled; it lets the first-shown page
     * skip its first visible-hint load.
     */
    private boolean mIsFirstOnVisible = true;

    /**
     * Set when LOAD_NEWS_DATA_START is handled. setUserVisibleHint reads it together with
     * mIsDataLoaded to decide whether to reload the cache or only refresh the time labels.
     */
    private boolean mStartLoadingRemoteData = false;
    /**
     * Set once any list, cached or remote, is on screen. After that a failed network load no
     * longer shows the reload view, and onResume and onNetworkEvent stop starting loads.
     */
    private boolean mIsDataLoaded = false;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root, the XML root's layout params are not resolved against the container;
        // the ViewPager or parent supplies them when the view is added.
        View view = inflater.inflate(R.layout.news_fragment_layout, null);

        mImageLoader = ImageLoader.getInstance();

        // Registration happens per created view and is undone in onDestroyView, so bus events
        // reach this fragment only while its views exist.
        MxBusProvider.getInstance().register(this);

        // These limits are set on the shared NewsDataHelper singleton, so each fragment's
        // onCreateView applies them for every channel.
        NewsDataHelper.getInstance().setHistoryNewsCacheLimit(100);
        NewsDataHelper.getInstance().setNewsNumForOffline(20);
        setRefreshNewItemNum(10);

        initView(view);
        return view;
    }

    public String getNewsChannel() {
        return mCategory;
    }

    @Override
    public String toString() {
        // Delegates to the channel item, so it throws NullPointerException if setChannelItem was
        // never called.
        return mChannelItem.toString();
    }

    private void initView(View view) {
        mListView = (RecyclerView) view.findViewById(R.id.list_view);
        mMxRefreshLayout = (MxRefreshLayout) view.findViewById(R.id.header_refresh_layout);
        mEmptyView = (TextView) view.findViewById(R.id.loading_hint_view);
        mReloadBtn = (Button) view.findViewById(R.id.reload);
        // The reload button posts LOAD_NEWS_DATA_START directly, without the network and wifi-only
        // checks that loadFromRemote makes.
        mReloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEmptyView.setText(getString(R.string.common_loading));
                mReloadBtn.setVisibility(View.GONE);
                mHandler.sendEmptyMessage(LOAD_NEWS_DATA_START);
            }
        });
        mEmptyLayout = (ViewGroup) view.findViewById(R.id.empty_layout);

        // mContext was stored in onAttach, which runs before onCreateView, so the adapter gets a
        // non-null context for its inflater.
        mNewsRecyclerViewAdapter = new NewsRecyclerViewAdapter(mContext);
        mListView.setAdapter(mNewsRecyclerViewAdapter);
        mListView.setLayoutManager(new NpaLinearLayoutManager(mContext));
        mListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Updated on every scroll so that the idle callback can tell whether the footer row is
            // the last visible one.
            private int mLastVisibleIndex = 0;


            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // The footer is the final adapter row, so lastVisible + 1 == itemCount means
                    // the footer is on screen. For example, with 20 news items the count is 21 and
                    // the footer is at 20, and 20 + 1 == 21 triggers a bottom fetch.
                    if (mLastVisibleIndex + 1 == mNewsRecyclerViewAdapter.getItemCount()) {
                        mNewsRecyclerViewAdapter.changeMoreStatus(NewsRecyclerViewAdapter.PULL_UP_LOAD_MORE);
                        Logger.logInfo(TAG, "RecyclerView.SCROLL_STATE_IDLE");
                        refreshDataFromBottom();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) mListView.getLayoutManager();
                mLastVisibleIndex = layoutManager.findLastVisibleItemPosition();
            }
        });

        mMxRefreshLayout.setRefreshingListener(new MxPullToRefreshView.OnRefreshListener() {
            @Override
            public void onProgressLoading() {
                Logger.logDebug("nice-work", "onProgressLoading");
                refreshDataFromTop();
                StatsReporter.report("news_pull_down_to_refresh");

            }

            // Pulling past the return-to-home threshold posts HomePerformOpenEvent instead of
            // refreshing.
            @Override
            public void onReturnToHome() {
                MxBusProvider.getInstance().post(new HomePerformOpenEvent());
                StatsReporter.report("news_refresh_to_home");
            }
        });
        // Starts in the loading state, with the list hidden and no reload button, until the first
        // data or failure message arrives.
        showEmptyView(false);
    }

    /**
     * Because onCreateView overwrites the value with 10, a call made before the view exists has no
     * lasting effect.
     */
    public void setRefreshNewItemNum(int num) {
        mRefreshNewItemNum = num;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onDetach clears this again, and mHandler drops every message while it is null.
        mContext = context;
        Logger.logDebug("MxBrowserActivity", mContext.toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logInfo(TAG, "ONResume: " + mCategory);
        Logger.logInfo(TAG, "getUserVisibleHint: " + getUserVisibleHint());
        // With wifi-only updates on and no wifi, only the cache is shown and no remote load
        // follows. Otherwise the first resume loads the cache and then the network, and once data
        // is loaded a resume only refreshes the relative times.
        if (isNewsOnlyWifiUpdate() && !NetworkUtils.isWifiConnected()) {
            loadHistoryData(false);
        } else if (!this.mIsDataLoaded && mContext != null) {
            loadHistoryData(true);
        } else {
            notifyItemRangeChangedForUpdateTime();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Logger.logInfo(TAG, "setUserVisibleHint: " + isVisibleToUser);
        if (isVisibleToUser) {
            if (!isNewsOnlyWifiUpdate() || NetworkUtils.isWifiConnected() ||
                    (isFirstShowPage() && (!isFirstShowPage() || mIsFirstOnVisible))) {
                mIsFirstOnVisible = false;
                return;
            }
            // Without loaded data, the cache is read with the remote flag set, but loadFromRemote
            // starts a network load in this wifi-less state only while the list is still empty.
            if (!this.mIsDataLoaded || !this.mStartLoadingRemoteData) {
                if (mContext != null) {
                    loadHistoryData(true);
                } else {
                    notifyItemRangeChangedForUpdateTime();
                }

            } else {
                notifyItemRangeChangedForUpdateTime();

            }
            mIsFirstOnVisible = false;

        }
    }

    private void refreshDataFromTop() {
        mHandler.sendEmptyMessage(REFRESH_DATA_FROM_TOP);
    }

    /**
     * A delay of 0 still queues the request behind messages already pending on the handler, not
     * running it inline.
     */
    private void refreshDataFromBottom() {
        if (!mHasNoMoreNews) {
            mHandler.sendEmptyMessageDelayed(REFRESH_DATA_FROM_BOTTOM, 0);
        }
    }

    /**
     * Only sends messages and touches no views, so it can run from loadHistoryData's worker thread
     * as well as from the handler.
     */
    private void loadFromRemote() {
        if (NetworkUtils.isNetworkAvailable()) {
            log("load onResume category=" + mCategory);
            if (isNewsOnlyWifiUpdate()) {
                if (NetworkUtils.isWifiConnected()) {
                    mHandler.sendEmptyMessage(LOAD_NEWS_DATA_START);
                } else {
                    // On wifi-only without wifi, a network load starts only when nothing is
                    // displayed, so mobile data is used just to fill an empty page.
                    if (!hasDatas()) {
                        mHandler.sendEmptyMessage(LOAD_NEWS_DATA_START);
                    }
                }
            } else {
                mHandler.sendEmptyMessage(LOAD_NEWS_DATA_START);
            }

        } else {
            // With no network at all, the failure path decides whether to show the reload view,
            // based on mIsDataLoaded.
            mHandler.sendEmptyMessage(LOAD_NEWS_DATA_FAILED);
        }
    }

    /**
     * Reads the cached list on a worker thread and assigns mNewsList on the handler thread. When
     * the cache is empty or null, the remote load runs no matter what needLoadRemoteData says.
     */
    private void loadHistoryData(final boolean needLoadRemoteData) {
        log("offline , prepare to load history data...");
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                List<NewsItem> historyList = NewsDataHelper.getInstance().getNewsHistoryWithLimit(mCategory);
                if (historyList == null || historyList.size() <= 0) {
                    loadFromRemote();
                } else {
                    // Message has only int arguments, so the boolean travels as arg1 = 1 or 0, and
                    // the handler checks arg1 == 1.
                    mHandler.obtainMessage(LOAD_NEWS_HISTORY_SUCCESS, needLoadRemoteData ? 1 : 0, 0, historyList).sendToTarget();
                }
            }
        });
    }

    private void loadNewsData() {
        // Unlike loadFromRemote, this makes no network or wifi check; onNetworkEvent does those
        // checks before calling it.
        mHandler.sendEmptyMessage(LOAD_NEWS_DATA_START);
    }

    private void hideEmptyView() {
        if (mEmptyLayout != null) {
            // INVISIBLE keeps the empty layout's space in the hierarchy, while the refresh layout
            // becomes visible.
            mEmptyLayout.setVisibility(View.INVISIBLE);
        }
        if (mMxRefreshLayout != null) {
            mMxRefreshLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * showReload true shows the failure text with the reload button. False shows the loading text
     * with the button gone. Either way, the list is hidden.
     */
    private void showEmptyView(boolean showReload) {
        if (mEmptyLayout != null) {
            mEmptyLayout.setVisibility(View.VISIBLE);
            if (mReloadBtn != null)
                mReloadBtn.setVisibility(showReload ? View.VISIBLE : View.GONE);

            if (mEmptyView != null)
                mEmptyView.setText(showReload ? getString(R.string.news_fresh_fail) : getString(R.string.common_loading));
        }
        if (mMxRefreshLayout != null) {
            mMxRefreshLayout.setVisibility(View.INVISIBLE);
        }
    }


    public void setChannelItem(ChannelItem channelItem) {
        this.mChannelItem = channelItem;
        // Dereferences channelItem, so a null argument throws; it must run before any load because
        // every load uses mCategory.
        this.mCategory = channelItem.name;
    }

    public void setFirstShowPage(boolean firstShowPage) {
        this.mIsFirstShowPage = firstShowPage;
    }

    public ChannelItem getChannelItem() {
        return mChannelItem;
    }

    /**
     * Runs 100 ms after a fresh load so the list has laid out. If the footer is then completely
     * visible (for example 5 items that all fit on screen), there is nothing to scroll to, so the
     * page is marked as having no more news and the footer at mNewsList.size() is rebound with
     * that text.
     */
    private void checkLastItemExposed() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mListView != null && isLastItemDisplaying(mListView)) {
                    mHasNoMoreNews = true;
                    mNewsRecyclerViewAdapter.notifyItemChanged(mNewsList.size());
                }
            }
        }, 100);


    }

    /**
     * True only when the last adapter row, the footer, is completely visible. With this adapter
     * the count is always at least 1 because of the footer.
     */
    private boolean isLastItemDisplaying(RecyclerView recyclerView) {
        if (recyclerView.getAdapter().getItemCount() != 0) {
            int lastVisibleItemPos = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
            if (lastVisibleItemPos != RecyclerView.NO_POSITION && lastVisibleItemPos == recyclerView.getAdapter().getItemCount() - 1)
                return true;
        }
        return false;
    }

    /**
     * Merges newsListTop into newsListBottom in place, skipping items whose newsId already exists
     * in newsListBottom, and returns how many were added, or -1 if either list is null. Ids are
     * collected only from newsListBottom before the loop, so two incoming items that share an id
     * are both added.
     */
    private synchronized int addAndRemoveDuplicate(List<NewsItem> newsListBottom, List<NewsItem> newsListTop, boolean fromTop) {
        int freshNum = 0;
        if (newsListBottom == null || newsListTop == null) {
            return -1;
        }

        HashSet<String> hashSet = new HashSet<String>();

        for (NewsItem item : newsListBottom) {
            hashSet.add(item.newsId);
        }

        if (fromTop) {
            // Walking backwards and inserting each item at index 0 keeps the incoming order at the
            // head. Incoming [A,B,C] onto [X] gives [C,X], then [B,C,X], then [A,B,C,X].
            for (int i = newsListTop.size() - 1; i >= 0; i--) {
                NewsItem item = newsListTop.get(i);
                if (hashSet.contains(item.newsId)) {
                    log("duplicate item " + item.title + " itemId= " + item.newsId);

                } else {
                    newsListBottom.add(0, item);
                    freshNum++;
                }
            }
        } else {
            for (NewsItem item : newsListTop) {
                if (hashSet.contains(item.newsId)) {
                    log("duplicate item " + item.title + " itemId= " + item.newsId);
                } else {
                    newsListBottom.add(item);
                    Logger.logDebug(TAG, "bottom title -- > " + item.title);
                    freshNum++;
                }
            }
        }
        return freshNum;
    }

    /**
     * Runs the request for fetchType on a worker thread and always posts exactly one result code
     * back, unless mCategory is empty, in which case nothing is started or posted.
     */
    private void fetchNewsItem(final FetchDataType fetchType) {
        if (!TextUtils.isEmpty(mCategory)) {
            BackgroundExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject json = null;
                        // Each branch first sets its failure code and upgrades it to success only
                        // when a usable list was parsed; an exception maps to the same failure
                        // code in the catch block.
                        Message msg = Message.obtain();

                        if (fetchType == FetchDataType.FETCH_FROM_TOP) {
                            json = NewsDataHelper.getInstance().postFetchNewsItemListByChannel(mCategory, mRefreshNewItemNum);
                            msg.what = REFRESH_DATA_FROM_TOP_FAILED;
                            if (json != null) {
                                List<NewsItem> newsItemList = NewsDataHelper.getInstance().parseForNewsItemList(json, mCategory);
                                // A top refresh accepts an empty list as success; the handler then
                                // merges 0 items and shows the failure toast. The initial load
                                // requires at least one item.
                                if (newsItemList != null) {
                                    msg.what = REFRESH_DATA_FROM_TOP_SUCCESS;
                                    msg.obj = newsItemList;
                                }
                            }
                        } else if (fetchType == FetchDataType.FETCH_LOAD) {
                            json = NewsDataHelper.getInstance().postFetchNewsItemListByChannel(mCategory);
                            msg.what = LOAD_NEWS_DATA_FAILED;
                            if (json != null) {
                                List<NewsItem> newsItemList = NewsDataHelper.getInstance().parseForNewsItemList(json, mCategory);
                                if (newsItemList != null && newsItemList.size() > 0) {
                                    msg.obj = newsItemList;
                                    msg.what = LOAD_NEWS_DATA_SUCCESS;
                                }
                            }
                        } else if (fetchType == FetchDataType.FETCH_FROM_BOTTOM) {
                            msg.what = REFRESH_DATA_FROM_BOTTOM_FAILED;
                            if (mNewsHistoryFetcher == null) {
                                mNewsHistoryFetcher = new NewsHistoryFetcher();
                                mNewsHistoryFetcher.setFetchNumOnce(10);
                            }
                            if (mNewsHistoryFetcher != null && mNewsList != null && mNewsList.size() > 0) {
                                // The current list's last item is the anchor for fetching older
                                // items, so this needs a non-empty list; otherwise the failure
                                // code stays.
                                List<NewsItem> newsItemList = mNewsHistoryFetcher.fetchNewsItemList(mNewsList, mCategory, mNewsList.get(mNewsList.size() - 1));
                                if (newsItemList != null && newsItemList.size() > 0) {
                                    msg.what = REFRESH_DATA_FROM_BOTTOM_SUCCESS;
                                    msg.obj = newsItemList;
                                }
                            }
                        }
                        mHandler.sendMessage(msg);

                    } catch (Exception e) {
                        // Starts from the load-failure code so that the catch block always posts
                        // some code, even for an unmatched fetch type.
                        int msgInt = LOAD_NEWS_DATA_FAILED;
                        if (fetchType == FetchDataType.FETCH_FROM_TOP) {
                            msgInt = REFRESH_DATA_FROM_TOP_FAILED;
                        } else if (fetchType == FetchDataType.FETCH_LOAD) {
                            msgInt = LOAD_NEWS_DATA_FAILED;
                        } else if (fetchType == FetchDataType.FETCH_FROM_BOTTOM) {
                            msgInt = REFRESH_DATA_FROM_BOTTOM_FAILED;
                        }
                        mHandler.sendEmptyMessage(msgInt);
                    }
                }
            });
        }
    }

    /**
     * dispatchMessage calls super first, which also runs postDelayed runnables such as
     * checkLastItemExposed's. The switch runs afterwards and returns early once the fragment is
     * detached, so late worker results do not touch views.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            if (mContext == null) {
                return;
            }

            List<NewsItem> freshNewsList = null;
            switch (msg.what) {
                case LOAD_NEWS_DATA_FAILED:
                    log("load news data fail");
                    // If cached data is already on screen, a failed network load leaves it in
                    // place instead of showing the reload view.
                    if (!mIsDataLoaded) {
                        showEmptyView(true);
                    }
                    break;

                case LOAD_NEWS_DATA_SUCCESS:
                    log("load news data success");
                    freshNewsList = (List<NewsItem>) msg.obj;
                    // When the cache is already shown, network items are merged at the head
                    // without duplicates; otherwise the fetched list itself becomes mNewsList.
                    if (mNewsList != null) {
                        addAndRemoveDuplicate(mNewsList, freshNewsList, true);
                    } else {
                        mNewsList = freshNewsList;
                    }
                    mNewsRecyclerViewAdapter.notifyDataSetChanged();
                    mIsDataLoaded = true;
                    hideEmptyView();
                    checkLastItemExposed();
                    // Only the freshly fetched items are saved, not the merged list.
                    saveNewsDataToDB(freshNewsList);
                    break;

                case REFRESH_DATA_FROM_TOP:
                    log("prepare to fresh data from top...");
                    fetchNewsItem(FetchDataType.FETCH_FROM_TOP);
                    break;

                case REFRESH_DATA_FROM_TOP_FAILED:
                    log("fresh data from top failed");
                    // Ends the pull-down animation in its error state before the toast.
                    mMxRefreshLayout.setRefreshError();
                    ToastManager.getInstance().show(getString(R.string.news_fresh_fail));
                    break;

                case REFRESH_DATA_FROM_TOP_SUCCESS:
                    // The refresh animation ends as success even when the merge below adds
                    // nothing.
                    mMxRefreshLayout.setRefreshSuccess();
                    freshNewsList = (List<NewsItem>) msg.obj;
                    // Returns -1 when mNewsList is null, for example before any data arrived, and
                    // 0 when every item was a duplicate; both take the failure-toast branch.
                    int num = addAndRemoveDuplicate(mNewsList, freshNewsList, true);
                    if (num > 0) {
                        log("fresh data from top success, fresh num = " + num);
                        // news_fresh_hint is a format string that gets the added count as text,
                        // for example "10".
                        String newsFresh = getString(R.string.news_fresh_hint);
                        ToastManager.getInstance().show(String.format(newsFresh, String.valueOf(num)));
                        mNewsRecyclerViewAdapter.notifyDataSetChanged();
                        saveNewsDataToDB(freshNewsList);

                    } else {
                        log("fresh data from top failed");
                        ToastManager.getInstance().show(getString(R.string.news_fresh_fail));
                    }
                    break;

                case REFRESH_DATA_FROM_BOTTOM:
                    // The footer status is set to loading before the fetch starts; the footer row
                    // is not rebound here.
                    mNewsRecyclerViewAdapter.changeMoreStatus(NewsRecyclerViewAdapter.LOADING_MORE);
                    log("prepare to fresh data from bottom...");
                    fetchNewsItem(FetchDataType.FETCH_FROM_BOTTOM);
                    break;

                // The old size is captured before appending, so the notified range covers exactly
                // the new rows. For example, 20 items plus 10 new ones gives
                // notifyItemRangeInserted(20, 10).
                case REFRESH_DATA_FROM_BOTTOM_SUCCESS:
                    // The list may have been cleared by onDestroyView while the fetch was running,
                    // so the late page is dropped.
                    if (mNewsList == null) {
                        break;
                    }
                    freshNewsList = (List<NewsItem>) msg.obj;
                    int oldFreshNum = mNewsList.size();
                    int freshNum = addAndRemoveDuplicate(mNewsList, freshNewsList, false);
                    if (freshNum > 0) {
                        log("fresh data from bottom success, fresh num = " + freshNum + " cat = " + mCategory);
                        mNewsRecyclerViewAdapter.notifyItemRangeInserted(oldFreshNum, mNewsList.size() - oldFreshNum);
                    } else {
                        log("fresh data from bottom success, but without any data left");
                        // A page that adds nothing new ends paging: the flag stops further bottom
                        // requests, and the footer row at index size() is rebound to show the
                        // no-more text.
                        mNewsRecyclerViewAdapter.changeMoreStatus(NewsRecyclerViewAdapter.NO_MORE_DATA);
                        mHasNoMoreNews = true;
                        mNewsRecyclerViewAdapter.notifyItemChanged(mNewsList.size());
                    }
                    break;

                case REFRESH_DATA_FROM_BOTTOM_FAILED:
                    // Any failure, including the network, parsing or an exception, also stops
                    // bottom paging for this fragment instance.
                    mHasNoMoreNews = true;
                    if (mNewsList != null && mNewsList.size() > 0) {
                        mNewsRecyclerViewAdapter.notifyItemChanged(mNewsList.size());
                    }
                    log("fresh data from bottom failed");
                    break;

                case LOAD_NEWS_DATA_START:
                    log("load news data start...");
                    fetchNewsItem(FetchDataType.FETCH_LOAD);
                    // Set after the fetch is started; setUserVisibleHint uses it to tell whether a
                    // remote load has begun.
                    mStartLoadingRemoteData = true;
                    break;

                case LOAD_NEWS_HISTORY_SUCCESS:
                    log("load history data success");
                    // History replaces the list outright rather than merging, and when arg1 is 1 a
                    // remote load is chained after it.
                    mNewsList = (List<NewsItem>) msg.obj;
                    mNewsRecyclerViewAdapter.notifyDataSetChanged();
                    mIsDataLoaded = true;
                    hideEmptyView();
                    if (msg.arg1 == 1) {
                        loadFromRemote();
                    }
                    break;

                case LOAD_NEWS_HISTORY_FAILED:
                    showEmptyView(true);
                    log("load history data fail");
                    break;
            }
        }
    };

    /**
     * Selects which request fetchNewsItem makes and which pair of result codes it posts.
     */
    private enum FetchDataType {
        FETCH_FROM_TOP,
        FETCH_LOAD,
        FETCH_FROM_BOTTOM
    }

    private void log(String msg) {
        Logger.logDebug(LOG_TAG, msg);
    }

    /**
     * Rows are the news items in list order followed by exactly one footer. An item with three or
     * more images uses the multi-photo layout, and any other item uses the single-image layout.
     */
    private class NewsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int TYPE_ITEM = 0;
        private static final int TYPE_FOOTER = 1;
        private static final int TYPE_MULTI_PHOTO_ITEM = 2;
        private final LayoutInflater mLayoutInflater;


        /**
         * Status values passed to changeMoreStatus by the scroll listener and the handler.
         */
        public static final int LOADING_MORE = 1;
        public static final int PULL_UP_LOAD_MORE = 0;
        public static final int NO_MORE_DATA = 2;

        private int mPullUpLoadStatus = PULL_UP_LOAD_MORE;

        public void changeMoreStatus(int status) {
            mPullUpLoadStatus = status;
        }

        public NewsRecyclerViewAdapter(Context context) {
            super();
            mLayoutInflater = LayoutInflater.from(context);

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // getItemViewType returns only the three known types, so holder is null only for an
            // unexpected type.
            RecyclerView.ViewHolder holder = null;
            if (viewType == TYPE_ITEM) {
                holder = new NewsItemViewHolder(mLayoutInflater.inflate(R.layout.news_item_layout, parent, false));

            } else if (viewType == TYPE_FOOTER) {
                View view = mLayoutInflater.inflate(R.layout.news_item_footer, parent, false);
                holder = new NewsItemFooterHolder(view);
            } else if (viewType == TYPE_MULTI_PHOTO_ITEM) {
                holder = new NewsMultiPhotoItemHolder(mLayoutInflater.inflate(R.layout.news_multi_photo_item_layout, parent, false));
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof NewsItemViewHolder) {
                // Position is bounds-checked against the list, because the list can change between
                // layout and bind.
                if (mNewsList != null && mNewsList.size() > 0 && position < mNewsList.size()) {
                    NewsItemViewHolder newsItemHolder = (NewsItemViewHolder) holder;

                    NewsItem item = mNewsList.get(position);

                    newsItemHolder.mNewsTitle.setText(item.title);
                    newsItemHolder.mNewsSrc.setText(item.src);

                    long time = item.insertTime;
                    // Minutes since insertion, using integer division. An item inserted 150,000 ms
                    // ago gives 2, which gapToDesc turns into the label.
                    String timeDesc = NewsDataHelper.gapToDesc((System.currentTimeMillis() - time) / 60000);
                    newsItemHolder.mNewsUpdateTime.setText(timeDesc);

                    // Holders are recycled, so the placeholder is set first to hide the previous
                    // row's picture until the new image loads.
                    newsItemHolder.mImageView.setImageResource(R.drawable.news_default_img_icon);
                    // New items decide by whether the images list exists, while cached items
                    // decide by whether a local imagePath is present. Both then load through
                    // imageUrl and imagePath.
                    if (item.isNew) {
                        if (item.images == null) {
                            newsItemHolder.hideImageView();
                        } else {
                            newsItemHolder.showImageView();
                            Logger.logInfo(TAG, "imageUrl - newsFragment : " + item.imageUrl);
                            mImageLoader.displayImage(item.imageUrl, item.imagePath, newsItemHolder.mImageView);
                        }

                    } else {
                        if (!TextUtils.isEmpty(item.imagePath)) {
                            newsItemHolder.showImageView();
                            mImageLoader.displayImage(item.imageUrl, item.imagePath, newsItemHolder.mImageView);
                        } else {
                            newsItemHolder.hideImageView();
                        }

                    }
                }
            } else if (holder instanceof NewsItemFooterHolder) {
                // The footer text is replaced only once paging has ended; otherwise the layout's
                // own text stays.
                if (mHasNoMoreNews) {
                    ((NewsItemFooterHolder) holder).mFooterHint.setText(getString(R.string.news_fresh_no_other_news));
                }
            } else if (holder instanceof NewsMultiPhotoItemHolder) {
                NewsMultiPhotoItemHolder newsMultiPhotoHolder = (NewsMultiPhotoItemHolder) holder;
                // This type is chosen only when getItem returned an item with three or more
                // images, so item is non-null for the position used at that time.
                NewsItem item = getItem(position);
                newsMultiPhotoHolder.mTitleTv.setText(item.title);
                newsMultiPhotoHolder.mNewsSrcTv.setText(item.src);
                newsMultiPhotoHolder.mMultiImageView.setImageList(item.getStringListImages());

                long time = item.insertTime;
                String timeDesc = NewsDataHelper.gapToDesc((System.currentTimeMillis() - time) / 60000);
                newsMultiPhotoHolder.mNewsUpdateTimeTv.setText(timeDesc);

            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
            /*payloads 是空 走原始的走局 */
            if (payloads.isEmpty()) {
                onBindViewHolder(holder, position);
                /* payloads 不为空 只更新更新时间 */
            } else {
                for (Object payload : payloads) {
                    // One TimeFormatPayload object is shared by the whole range, so its text is
                    // overwritten for each row and bound immediately. Only single-image rows
                    // handle it; the multi-photo and footer holders get no change from this
                    // payload.
                    if (payload instanceof TimeFormatPayload && holder instanceof NewsItemViewHolder) {
                        long time = mNewsList.get(position).insertTime;
                        long minuteGap = (System.currentTimeMillis() - time) / 60000;
                        ((TimeFormatPayload) payload).mUpdateTime = NewsDataHelper.gapToDesc(minuteGap);
                        ((NewsItemViewHolder) holder).bindTimePayload((TimeFormatPayload) payload);
                    }
                }

            }

        }

        @Override
        public int getItemCount() {
            // Always one more than the list size for the footer, and 1 (only the footer) while the
            // list is null.
            return mNewsList != null ? mNewsList.size() + 1 : 1;
        }


        /**
         * Returns null for the footer position, for any out-of-range position such as -1, and
         * while the list is empty or null.
         */
        public NewsItem getItem(int position) {
            if (mNewsList != null && mNewsList.size() > 0 && position >= 0 && position < mNewsList.size()) {
                return mNewsList.get(position);
            }
            return null;
        }

        /**
         * For a 4-item list, position 4 is the footer. An item with 3 images becomes multi-photo,
         * and one with 2 images or none stays a plain item.
         */
        @Override
        public int getItemViewType(int position) {
            int viewType = TYPE_ITEM;
            if (position < getItemCount() - 1) {
                NewsItem item = getItem(position);
                if (item != null && item.images != null && item.images.size() >= 3) {
                    viewType = TYPE_MULTI_PHOTO_ITEM;
                }
            } else {
                viewType = TYPE_FOOTER;
            }
            return viewType;
        }

        /**
         * Copies the shown fields into a DetailNewsItem, mapping newsId to itemId and type to
         * category_type, and starts the detail activity with it as the "news_detail_data" extra.
         * The fragment must be attached for getContext and startActivity.
         */
        public void openNewsDetailPage(NewsItem entry) {

            Intent intent = new Intent(getContext(), NewsDetailActivity.class);
            DetailNewsItem newsItem = new DetailNewsItem();
            newsItem.title = entry.title;
            newsItem.url = entry.url;
            newsItem.content = entry.content;
            newsItem.src = entry.src;
            newsItem.itemId = entry.newsId;
            newsItem.time = entry.time;
            newsItem.category_type = entry.type;
            intent.putExtra("news_detail_data", newsItem);
            startActivity(intent);
        }


        public class NewsItemViewHolder extends RecyclerView.ViewHolder {

            TextView mNewsTitle;
            TextView mNewsSrc;
            TextView mNewsUpdateTime;
            FixedSizeRadioImageView mImageView;
            View mTitleContainer;
            /**
             * Width of one image, a third of the usable screen width. It stays 0 when the screen
             * width cannot be read, and then the image sizing below is skipped.
             */
            int mImageWidth;

            NewsItemViewHolder(View itemView) {
                super(itemView);

                mTitleContainer = itemView.findViewById(R.id.news_title_container);
                mNewsTitle = (TextView) mTitleContainer.findViewById(R.id.news_title);
                mNewsSrc = (TextView) mTitleContainer.findViewById(R.id.news_src);
                mNewsUpdateTime = (TextView) mTitleContainer.findViewById(R.id.news_update_time);

                mImageView = (FixedSizeRadioImageView) itemView.findViewById(R.id.news_image);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StatsReporter.report("news_click_item");

                        // getItem returns null for a position outside the list, such as -1 while
                        // the row is being removed, so such clicks are ignored.
                        NewsItem item = getItem(getPosition());
                        if (item != null) {
                            openNewsDetailPage(item);
                        }
                    }
                });
                // The title container is given the image's height so that the text column lines up
                // with the picture. At construction, the image's visibility still comes from the
                // XML layout.
                calculateImageViewWidth();
                if (mImageWidth > 0) {
                    if (mImageView.getVisibility() != View.VISIBLE) {
                        mTitleContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    } else {
                        mImageView.getLayoutParams().width = mImageWidth;
                        // For example, with an image width of 300 and getSizeRadio() returning
                        // 0.75, the container height becomes 225.
                        mTitleContainer.getLayoutParams().height = (int) (mImageWidth * mImageView.getSizeRadio());
                    }
                }
            }

            public void bindTimePayload(TimeFormatPayload timeFormatPayload) {
                if (mNewsUpdateTime != null) {
                    mNewsUpdateTime.setText(timeFormatPayload.mUpdateTime);
                }
            }

            /**
             * With the image gone, the title container goes back to wrap_content so the row
             * shrinks to its text.
             */
            public void hideImageView() {
                mImageView.setVisibility(View.GONE);
                mTitleContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            public void showImageView() {
                mImageView.setVisibility(View.VISIBLE);
                if (mImageWidth > 0) {
                    mImageView.getLayoutParams().width = mImageWidth;
                    mTitleContainer.getLayoutParams().height = (int) (mImageWidth * mImageView.getSizeRadio());
                }
            }

            /**
             * Computed once per holder from the foreground activity's screen width. The cast
             * truncates the indent-plus-gap sum before doubling, so a width of 1080 with an indent
             * of 32.5 and a gap of 8 gives (1080 - 40 * 2) / 3 = 333.
             */
            private void calculateImageViewWidth() {
                if (mImageWidth == 0) {
                    int activityWidth = BitmapUtils.getScreenWidth(ForegroundActivityTracker.getInstance().getActivity());
                    if (activityWidth > 0) {
                        float newsPictureIndent = getResources().getDimension(R.dimen.common_s2);
                        float newsPictureGap = getResources().getDimension(R.dimen.common_one_space);
                        mImageWidth = (activityWidth - (int) (newsPictureIndent + newsPictureGap) * 2) / 3;
                    }
                }
            }

        }

        public class NewsItemFooterHolder extends RecyclerView.ViewHolder {
            /**
             * Text of the footer row, set to the no-more-news string by onBindViewHolder once
             * paging has ended.
             */
            TextView mFooterHint;

            public NewsItemFooterHolder(View itemView) {
                super(itemView);
                mFooterHint = (TextView) itemView.findViewById(R.id.news_footer_hint);
            }
        }


        public class NewsMultiPhotoItemHolder extends RecyclerView.ViewHolder {

            /**
             * Views of the three-or-more-image row; the image list and time label are filled in
             * onBindViewHolder.
             */
            TextView mTitleTv;

            MultiImageView mMultiImageView;

            TextView mNewsSrcTv;

            TextView mNewsUpdateTimeTv;

            public NewsMultiPhotoItemHolder(View itemView) {
                super(itemView);
                mTitleTv = (TextView) itemView.findViewById(R.id.news_title_tv);
                mMultiImageView = (MultiImageView) itemView.findViewById(R.id.news_multi_image_miv);
                mNewsSrcTv = (TextView) itemView.findViewById(R.id.news_src_tv);
                mNewsUpdateTimeTv = (TextView) itemView.findViewById(R.id.news_update_time_tv);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StatsReporter.report("news_click_item");

                        // Same click flow as the single-image row: report, look up the item, and
                        // open details only when the position maps to an item.
                        int position = getPosition();
                        NewsItem item = getItem(position);

                        if (item != null) {
                            openNewsDetailPage(item);
                        }

                    }
                });

            }
        }
    }

    /**
     * Saves only the given items for mCategory on a worker thread; the result is logged and does
     * not change the UI.
     */
    private void saveNewsDataToDB(final List<NewsItem> freshNewsList) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                boolean result = NewsDataHelper.getInstance().saveRefreshData(freshNewsList, mCategory);
                if (!result) {
                    Logger.logDebug("NewsDataHelper", "save News Data To DB failed, category=" + mCategory);
                } else {
                    Logger.logDebug("NewsDataHelper", "save News Data To DB success, category=" + mCategory);

                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Balances the register call in onCreateView.
        MxBusProvider.getInstance().unregister(this);

        if (mNewsList != null) {
            // The list is cleared and nulled with the view, so bottom results arriving later are
            // dropped by the null check in the handler.
            mNewsList.clear();
            mNewsList = null;
        }

        // Pruning of this channel's cache runs in the background after the list is released.
        tryDeleteRedundant();
        log("category=" + mCategory + " onDestroyView");
    }

    /**
     * 在后台删除当前分类的冗余缓存数据
     */
    private void tryDeleteRedundant() {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                NewsDataHelper.getInstance().deleteRedundantIfExist(mCategory);
            }
        });
    }

    @Subscribe
    public void onNewsStateChangedEvent(NewsStateChangedEvent event) {

        // Nested scrolling is enabled only while the news panel is closed.
        mListView.setNestedScrollingEnabled(event.mStatus == NewsStateChangedEvent.Status.Close);

        // On Open, only the fragment marked visible to the user jumps back to the first row.
        if (mListView != null
                && event.mStatus == NewsStateChangedEvent.Status.Open
                && getUserVisibleHint()) {
            log("onNewsStateChangedEvent=" + event);
            mListView.scrollToPosition(0);
        }

        if (event.mStatus != mStatus) {
            mStatus = event.mStatus;
            /*判断信息流页面的Tab是否在显示，并且是在前台显示*/
            if (mListView != null && mStatus == NewsStateChangedEvent.Status.Close && getUserVisibleHint()) {
                // Only on a real change to Close, and only for the visible fragment, are the
                // relative times refreshed.
                notifyItemRangeChangedForUpdateTime();
            }
        }

    }

    @Subscribe
    public void onSwitchHomePage(SwitchHomePageEvent event) {
        // Switching to home with left-slide navigation disables nested scrolling on the list.
        if (event.tag.equals("home")) {
            boolean isSlideToLeft = !BrowserSettings.getInstance().homeSlideToRight;
            if (mListView != null && isSlideToLeft) {
                mListView.setNestedScrollingEnabled(false);
            }
        }
    }

    @Subscribe
    public void onNetworkEvent(NetworkEvent event) {
        Logger.logInfo(TAG, "onNetworkEvent:" + mCategory);
        // Reloads only when the network-enabled action arrives while the fragment is attached,
        // resumed and still without data, and in wifi-only mode only when wifi is connected.
        if ("com.mx.action.network.enabled".equals(event.getAction())) {
            if (mContext != null && !mIsDataLoaded && isResumed()) {
                if (isNewsOnlyWifiUpdate()) {
                    if (NetworkUtils.isWifiConnected()) {
                        loadNewsData();
                    }
                } else {
                    loadNewsData();
                }

                log("network recover, begin to reload news");
            }

        }
    }

    /**
     * Rebinds only the news rows, from 0 to size - 1, not the footer. The payload routes them
     * through the partial bind, which updates only the time text.
     */
    private void notifyItemRangeChangedForUpdateTime() {
        if (mNewsRecyclerViewAdapter != null && mNewsList != null) {
            log("notifyItemRangeChangedForUpdateTime");
            mNewsRecyclerViewAdapter.notifyItemRangeChanged(0, mNewsList.size(), new TimeFormatPayload());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }

    public boolean isNewsOnlyWifiUpdate() {
        // True means news may update only over wifi.
        return BrowserSettings.getInstance().newsUpdatePolicy;
    }

    public boolean hasDatas() {
        return (mNewsList != null && mNewsList.size() > 0);
    }

    public boolean isFirstShowPage() {
        return mIsFirstShowPage;
    }

    /**
     * When volume-key scrolling is enabled, each key press moves the list by one visible height.
     * Volume-up at the top returns false, leaving the key unhandled. Volume-down with the footer
     * fully visible requests older items and consumes the key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (BrowserSettings.getInstance().quickScrollByVolume) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                /*不在顶部时向上滚动*/
                if (!isTop()) {
                    mListView.smoothScrollBy(0, -mListView.computeVerticalScrollExtent());
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                if (!isLastItemDisplaying(mListView)) {
                    mListView.smoothScrollBy(0, mListView.computeVerticalScrollExtent());
                    return true;
                } else {
                    Logger.logInfo(TAG, "bottom mHasNoMoreNews" + mHasNoMoreNews);
                    refreshDataFromBottom();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only when row 0 is completely visible; a partly scrolled first row counts as not at the
     * top.
     */
    public boolean isTop() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) mListView.getLayoutManager();
        int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
        Logger.logInfo(TAG, "isTop: firstPos:" + firstPos + " offset:" + mListView.computeVerticalScrollOffset());
        if (firstPos == 0)
            return true;
        return false;
    }

    /**
     * Payload passed to notifyItemRangeChanged; mUpdateTime is filled per row just before binding.
     */
    public static class TimeFormatPayload {
        String mUpdateTime;
    }

    /**
     * Layout manager that turns off predictive item animations and does not let an
     * IndexOutOfBoundsException from a layout pass propagate.
     */
    private static class NpaLinearLayoutManager extends LinearLayoutManager {
        public NpaLinearLayoutManager(Context context) {
            super(context);
        }

        public NpaLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        public NpaLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        @Override
        public boolean supportsPredictiveItemAnimations() {
            // Returning false makes RecyclerView skip the pre-layout pass that predictive change
            // animations need.
            return false;
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {

            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                // The exception is printed and not rethrown, so that layout pass ends without
                // crashing the app.
                e.printStackTrace();
            }
        }
    }
}
