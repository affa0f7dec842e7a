/*
 * Shows the saved auto-fill entries in a list that the user can search, delete from, pick an entry
 * from or pull down to sync. Work flows through uiHandler: text changes, sync results and
 * background deletes post messages to it, and it reloads the adapter and calls switchView to show
 * the list, the "no saved entries" view or the "no search results" view. The fragment registers on
 * the event bus in onCreate and unregisters in onDestroy, so sync and soft-keyboard events only
 * arrive in between. The mask callbacks and onSoftInputChanged share triggerMode and
 * softInputShown to decide whether a touch should hide the keyboard or collapse the open item.
 */
package com.mx.garralia.pwdmaster.autofill.view;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.event.SoftInputModeEvent;
import com.mx.garralia.event.SyncEvent;
import com.mx.garralia.pwdmaster.PwdFragment;
import com.mx.garralia.pwdmaster.autofill.AutoFillEntry;
import com.mx.garralia.pwdmaster.autofill.AutoFillHelper;
import com.mx.garralia.pwdmaster.autofill.data.AutoFillChecker;
import com.mx.garralia.pwdmaster.autofill.data.AutoFillSearcher;
import com.mx.garralia.pwdmaster.cardbase.view.PwdMxToolBar;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.syncutils.SyncManager;
import com.mx.garralia.widget.SearchEditText;
import com.mx.garralia.widget.ToastManager;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.dataurl.NetworkUtils;
import com.mx.brisarex.reflect.ReflectUtils;
import com.mx.brisarex.utils.InputMethodUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.worker.BackgroundExecutor;
import com.squareup.otto.Subscribe;

public class AutoFillFragment extends PwdFragment {
    private SearchEditText searchEditText;
    private FrameLayout historyEmptyView;
    private TextView searchEmptyText;
    private RecyclerView passwordListView;
    private FrameLayout rootView;

    private final static int SHOW_NO_CONTENTS_EMPTY = 1;
    private final static int SHOW_NO_SEARCH_CONTETS_EMPTY = 2;
    private final static int SHOW_LIST_VIEW = 3;
    /**
     * Written only when MSG_UPDATE_DATA is handled, with the state that was passed to switchView.
     */
    private int viewState;
    private AutoFillAdapter adapter;
    private ScrollView scrollContainer;
    /**
     * Set both by a click and by a delete request; the delete path sets it on a background thread.
     */
    private AutoFillEntry selectedItem;
    private static final String LOGTAG = "AutoFillFragment";
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Stays false until onCreateView has finished, so setUserVisibleHint does not touch views
     * before they exist.
     */
    private boolean viewCreated = false;

    private boolean softInputShown = false;

    /**
     * Remembers what caused the last keyboard change, so that a hide started by a mask touch does
     * not also collapse the open item when the hide event comes back.
     */
    private TriggerMode triggerMode;

    enum TriggerMode {
        NORMAL,
        TRIGGER_BY_INPUT,
        TRIGGER_BY_MASKLAYOUT
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Open items are collapsed after a rotation or other configuration change.
        super.onConfigurationChanged(newConfig);
        if (adapter != null) {
            adapter.resetItemStates();
        }
    }

    private void hideSoftInput() {
        InputMethodUtils.hideSoftInput(searchEditText.getEditText());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // setUserVisibleHint can be called before onCreateView, so the reset runs only once the
        // view is built; leaving the page collapses any open item.
        if (viewCreated) {
            if (!isVisibleToUser && adapter != null) {
                adapter.resetItemStates();
            }
        }
    }

    @Subscribe
    public void onSyncEvent(SyncEvent event) {
        // sync id of the auto-fill syncer
        if (event.getSyncId() == 8388627) {
            handleSyncEvent(event);
        }
    }

    private void handleSyncEvent(SyncEvent event) {
        // The pull-to-refresh spinner is stopped on both success and failure, because a sync
        // started by onRefresh is only ever ended here.
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }

        if (event.getStatus() == SyncEvent.SYNC_SUCCESS) {
            boolean isNeedRefresh = event.getIsNeedUpdateUI();
            // The list is reloaded only when the sync reports that the UI must change, but the
            // success toast is shown either way.
            if (isNeedRefresh) {
                refreshData();
            }
            Logger.logInfo(LOGTAG, "R.string.note_sync_finish");
            ToastManager.getInstance().show(R.string.note_sync_finish);
        } else {
            Logger.logInfo(LOGTAG, "R.string.pwd_sync_error");
            ToastManager.getInstance().show(R.string.pwd_sync_error);
        }
    }

    private void refreshData() {
        // With no query the full list is reloaded through MSG_UPDATE_DATA. With a query the data
        // is reloaded first, then MSG_REFRESH_SEARCH_LIST picks the list or the empty view.
        // Removing pending messages before sending keeps several quick refreshes down to one.
        if (TextUtils.isEmpty(searchEditText.getEditText().getText().toString())) {
            uiHandler.removeMessages(MSG_UPDATE_DATA);
            uiHandler.sendEmptyMessage(MSG_UPDATE_DATA);
        } else {
            adapter.loadData();
            uiHandler.removeMessages(MSG_REFRESH_SEARCH_LIST);
            uiHandler.sendEmptyMessage(MSG_REFRESH_SEARCH_LIST);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent. initListView must run right after this, because it creates the
        // adapter and list that switchView and the text watcher use.
        rootView = (FrameLayout) inflater.inflate(R.layout.fragment_auto_fill, null);
        rootView.setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_app_bg));
        initListView();
        PwdMxToolBar toolbar = (PwdMxToolBar) rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.pwd_auto_saved_pwd);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput();
                callback.goBack();
            }
        });
        historyEmptyView = (FrameLayout) rootView.findViewById(R.id.history_empty_tv);
        searchEmptyText = (TextView) rootView.findViewById(R.id.pwd_search_empty_tv);
        scrollContainer = (ScrollView) rootView.findViewById(R.id.scroll_container);
        searchEditText = (SearchEditText) rootView.findViewById(R.id.search_hset);
        // Sets a private EditText field by reflection so the cursor uses the app's drawable.
        ReflectUtils.forObject(searchEditText.getEditText()).setField("mCursorDrawableRes", R.drawable.pwd_user_password_cursor_color);
        searchEditText.getEditText().setHint(getResources().getString(R.string.common_search));
        searchEditText.getEditText().setHintTextColor(getResources().getColor(R.color.pasword_search_hint_text_color));
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(final CharSequence text, int start, int before, int count) {
                // An empty query clears the keyword and reloads the full list on the UI thread. A
                // non-empty query is searched on the UI thread through the handler, which then
                // switches the view.
                if (TextUtils.isEmpty(text)) {
                    adapter.setKeyword("");
                    uiHandler.sendEmptyMessage(MSG_UPDATE_DATA);
                } else {
                    final String keyword = text.toString();
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // If the text has changed since this was posted, the run is dropped,
                            // so only the newest keyword is searched and shown.
                            if (!keyword.equals(searchEditText.getEditText().getText().toString())) {
                                return;
                            }
                            adapter.setKeyword(keyword);
                            adapter.setItems(AutoFillSearcher.getInstance().search(keyword));
                            Message msg = Message.obtain();
                            msg.what = MSG_REFRESH_SEARCH_LIST;
                            msg.obj = keyword;
                            uiHandler.sendMessage(msg);
                        }
                    });

                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Decides the first screen from the data initListView already loaded: the list when there
        // are entries, otherwise the "no saved entries" view.
        switchView(adapter != null && adapter.getItemCount() > 0 ? SHOW_LIST_VIEW
                : SHOW_NO_CONTENTS_EMPTY);
        viewCreated = true;
        return rootView;
    }

    /**
     * The two empty views sit inside scrollContainer, so the container is shown for both empty
     * states and hidden for the list. A state other than the three constants changes nothing.
     */
    private void switchView(int state) {
        switch (state) {
            case SHOW_NO_CONTENTS_EMPTY:
                scrollContainer.setVisibility(View.VISIBLE);
                passwordListView.setVisibility(View.GONE);
                searchEmptyText.setVisibility(View.GONE);
                historyEmptyView.setVisibility(View.VISIBLE);
                break;
            case SHOW_NO_SEARCH_CONTETS_EMPTY:
                scrollContainer.setVisibility(View.VISIBLE);
                passwordListView.setVisibility(View.GONE);
                historyEmptyView.setVisibility(View.GONE);
                searchEmptyText.setVisibility(View.VISIBLE);
                break;
            case SHOW_LIST_VIEW:
                scrollContainer.setVisibility(View.GONE);
                passwordListView.setVisibility(View.VISIBLE);
                // Showing the list always collapses any open item, so a reloaded or filtered list
                // starts with every row closed.
                if (adapter != null) {
                    adapter.resetItemStates();
                }
                historyEmptyView.setVisibility(View.GONE);
                searchEmptyText.setVisibility(View.GONE);
                break;
        }
    }

    private void initListView() {
        if (rootView != null) {
            passwordListView = (RecyclerView) rootView.findViewById(R.id.password_list_view);

            swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
            swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light, android.R.color.holo_orange_light,
                    android.R.color.holo_red_light);

            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // With no network no sync is started, so the spinner is stopped here and an
                    // error toast is shown; otherwise handleSyncEvent stops it when the sync
                    // reports back.
                    if (!NetworkUtils.isNetworkAvailable()) {
                        swipeRefreshLayout.setRefreshing(false);
                        ToastManager.getInstance().show(getString(R.string.pwd_sync_error));
                    } else {
                        startSync();
                    }
                }
            });

            // The adapter is created and loaded before it is attached, so the list has its data on
            // the first layout.
            adapter = new AutoFillAdapter();
            adapter.setListener(adapterListener);
            adapter.loadData();
            passwordListView.setAdapter(adapter);
            passwordListView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // When the list loses focus, the item that is currently open is closed.
                    if (!hasFocus) {
                        if (adapter.hasActiveItem()) {
                            adapter.activeItem.reset();
                        }
                    }
                }
            });

            // Removal animation shortened to 90 ms.
            passwordListView.getItemAnimator().setRemoveDuration(90);

            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

            passwordListView.setLayoutManager(layoutManager);

            passwordListView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // The keyboard is hidden each time scrolling comes to rest.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        hideSoftInput();
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }
            });
        }
    }

    /**
     * Message codes for uiHandler: MSG_DELETE carries the delete result in obj and the adapter
     * position in arg1.
     */
    public static final int MSG_DELETE = 0;
    public static final int MSG_UPDATE_DATA = 1;
    public static final int MSG_REFRESH_SEARCH_LIST = 2;

    /**
     * Created when the fragment is constructed, so it binds to that thread's looper and touches
     * the views only there.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            boolean isSuccess = false;
            switch (msg.what) {
                case MSG_DELETE:
                    isSuccess = (boolean) msg.obj;
                    if (isSuccess) {
                        int position = msg.arg1;
                        // Before the row is removed, open items are collapsed and its view holder
                        // is dropped from the adapter. The entry is then looked up by position and
                        // removed. Example: with 5 rows, deleting position 1 leaves 4, so rows 1
                        // to 3 are rebound to their new positions.
                        adapter.resetItemStates();
                        AutoFillAdapter.ViewHolder holder =
                                (AutoFillAdapter.ViewHolder) passwordListView.findViewHolderForAdapterPosition(position);
                        adapter.removeHolder(holder);
                        AutoFillEntry removedItem = adapter.getItem(position);
                        adapter.removeItem(removedItem);
                        adapter.notifyItemRemoved(position);
                        adapter.notifyItemRangeChanged(position, adapter.getItemCount() - position);
                        // When the last entry is deleted, the "no saved entries" view is shown.
                        if (adapter.getItemCount() == 0) {
                            switchView(SHOW_NO_CONTENTS_EMPTY);
                        }
                        // Syncs the deletion after a delay of 30 * 1000 ms, that is 30 seconds.
                        SyncManager.getInstance().scheduleSync(
                                "auto_fill_syncer",
                                30 * 1000L);
                        StatsReporter.report("pwd_delete_click");
                    } else {
                        ToastManager.getInstance().show(R.string.password_delete_failed);
                    }
                    break;
                case MSG_UPDATE_DATA:
                    adapter.loadData();
                    adapter.refresh();
                    viewState = adapter == null || adapter.getItemCount() <= 0 ? SHOW_NO_CONTENTS_EMPTY
                            : SHOW_LIST_VIEW;

                    switchView(viewState);
                    break;
                case MSG_REFRESH_SEARCH_LIST:
                    // The history empty view is gone only when there are saved entries, so the
                    // search result decides between the list and the "no results" text. When
                    // nothing is saved at all, the "no results" text is always shown.
                    if (historyEmptyView.getVisibility() == View.GONE) {
                        if (adapter != null && adapter.getItemCount() > 0) {
                            adapter.refresh();
                            switchView(SHOW_LIST_VIEW);
                        } else {
                            switchView(SHOW_NO_SEARCH_CONTETS_EMPTY);
                        }

                    } else {
                        switchView(SHOW_NO_SEARCH_CONTETS_EMPTY);
                    }
                default:
                    break;
            }
        }
    };
    private AutoFillAdapter.AdapterListener adapterListener = new AutoFillAdapter.AdapterListener() {
        @Override
        public void onItemClick(int pos) {
            // The entry is read from the adapter at the clicked position, and the keyboard is
            // hidden before the entry is passed to the callback.
            selectedItem = adapter.getItem(pos);
            hideSoftInput();
            useSelectedItem();
        }

        @Override
        public void onItemDelete(final int pos) {
            Logger.logInfo("position", "website pos =" + pos);
            // The record is deleted off the UI thread. On success, syncing is enabled for the
            // auto-fill syncer and the helper is marked dirty. The result is then posted to
            // uiHandler, which updates the list. If no entry exists at that position, nothing is
            // posted.
            BackgroundExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    selectedItem = adapter.getItem(pos);
                    boolean isSuccess = false;
                    if (selectedItem != null) {
                        isSuccess = AutoFillChecker.delete(selectedItem.recordId);
                        if (isSuccess) {
                            SyncManager.getInstance().setSyncEnabled(
                                    true,
                                    "auto_fill_syncer");
                            AutoFillHelper.getInstance().markDirty();
                        }
                        Message msg = new Message();
                        msg.what = MSG_DELETE;
                        msg.obj = isSuccess;
                        msg.arg1 = pos;
                        uiHandler.sendMessage(msg);
                    }
                }
            });
        }

        // Ensures a press and its release each act once: a repeated press without a release, or a
        // release without a press, does not run the logic again.
        private boolean pressed = false;

        @Override
        public void onMaskPressed(View v) {
            if (!pressed) {
                // When the keyboard is up and the change was not input-driven, the mode becomes
                // mask-triggered and the keyboard is hidden. The later hide event then resets the
                // mode rather than collapsing the open item. Otherwise the mode goes back to
                // NORMAL without hiding anything.
                if (softInputShown && triggerMode != TriggerMode.TRIGGER_BY_INPUT) {
                    triggerMode = TriggerMode.TRIGGER_BY_MASKLAYOUT;
                    hideSoftInput();
                } else {
                    resetTriggerMode();
                }
            }
            pressed = true;
        }

        @Override
        public void onMaskReleased(View v) {
            if (pressed) {
                // Same decision as on press. The keyboard is hidden only if it is still shown at
                // release.
                if (softInputShown && triggerMode != TriggerMode.TRIGGER_BY_INPUT) {
                    triggerMode = TriggerMode.TRIGGER_BY_MASKLAYOUT;
                    hideSoftInput();
                } else {
                    resetTriggerMode();
                }
            }
            pressed = false;
        }
    };

    private void startSync() {
        SyncManager.getInstance().syncNow("auto_fill_syncer");
    }

    @Override
    public void onDestroy() {
        MxBusProvider.getInstance().unregister(this);
        // The bus is unregistered first so no sync event reaches this fragment once it is
        // destroyed. A final sync is then started for any pending changes.
        SyncManager.getInstance().syncNow("auto_fill_syncer");
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MxBusProvider.getInstance().register(this);
    }

    private void resetTriggerMode() {
        triggerMode = TriggerMode.NORMAL;
    }

    @Subscribe
    public void onSoftInputChanged(SoftInputModeEvent e) {
        // Keyboard events are ignored while the fragment is not visible. Hiding the keyboard also
        // takes focus off the search box.
        if (isVisible()) {
            if (e.getAction() == SoftInputModeEvent.ACTION_SHOW) {
                softInputShown = true;
            } else if (e.getAction() == SoftInputModeEvent.ACTION_HIDE) {
                softInputShown = false;
                searchEditText.getEditText().clearFocus();
            }
            // A keyboard change that the mask did not cause collapses the open item and marks the
            // mode as input-driven. That way the next mask touch resets the mode instead of hiding
            // the keyboard. A change the mask did cause only resets the mode.
            if (triggerMode != TriggerMode.TRIGGER_BY_MASKLAYOUT && adapter.hasActiveItem()) {
                triggerMode = TriggerMode.TRIGGER_BY_INPUT;
                adapter.resetItemStates();
            } else {
                resetTriggerMode();
            }
        }
    }

    private void useSelectedItem() {
        // Passes on whatever selectedItem currently holds; onItemClick sets it just before calling
        // this.
        callback.onItemSelected(selectedItem);
    }
}
