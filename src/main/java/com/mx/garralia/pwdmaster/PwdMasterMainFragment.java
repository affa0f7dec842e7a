/*
 * Builds the password master's home list of five rows, three of which show item counts, and routes
 * taps to pages through the inherited navigator listener. Pull-to-refresh starts three syncs. Sync
 * events from the bus reload the matching count on a background worker and post it to
 * countHandler, which updates the label. While a refresh runs, two bitmasks record which of the
 * three syncs finished and which succeeded, and once all three have reported the spinner stops and
 * a toast shows. The bus registration lasts from onCreate to onDestroy.
 */
package com.mx.garralia.pwdmaster;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.event.SyncEvent;
import com.mx.garralia.pwdmaster.accountinfo.AccountInfoManager;
import com.mx.garralia.pwdmaster.autofill.data.AutoFillSearcher;
import com.mx.garralia.pwdmaster.cardbase.view.PwdMxToolBar;
import com.mx.garralia.pwdmaster.privateinfo.PrivateInfoManager;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.syncutils.SyncManager;
import com.mx.garralia.widget.SimpleList;
import com.mx.garralia.widget.ToastManager;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.dataurl.NetworkUtils;
import com.mx.brisarex.worker.BackgroundExecutor;
import com.squareup.otto.Subscribe;

public class PwdMasterMainFragment extends PwdFragment implements SimpleList.OnItemClickListener {
    private View rootView = null;
    private PwdMxToolBar toolbar = null;
    private SimpleList listView = null;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * True only from startSync until all three syncs have reported; events outside that window
     * still refresh counts but leave the masks alone.
     */
    private boolean syncing = false;
    /**
     * One hex digit per syncer, 0x001, 0x010 and 0x100, so 0x111 means all three have reported.
     */
    private int finishedSyncMask = 0;
    /**
     * Same layout as finishedSyncMask, but a bit is set only by an event with SYNC_SUCCESS.
     */
    private int successSyncMask = 0;

    /**
     * Message.what codes telling handleMessage which count label to update; msg.arg1 carries the
     * count.
     */
    private static final int ACCOUNT_CHANGE = 1;
    private static final int PRIVATE_CHANGE = 2;
    private static final int AUTOFILL_CHANGE = 3;
    private TextView accountCountView;
    private TextView privateCountView;
    private TextView autoFillCountView;
    /**
     * Created without a Looper argument, so it handles messages on the thread that constructs the
     * fragment; background count queries post here rather than touching views themselves. The null
     * checks skip labels that haven't been looked up yet.
     */
    private Handler countHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int count = msg.arg1;
            switch (msg.what) {
                case ACCOUNT_CHANGE:
                    if (accountCountView != null) {
                        accountCountView.setText("" + count);
                    }
                    break;

                case PRIVATE_CHANGE:
                    if (privateCountView != null) {
                        privateCountView.setText("" + count);
                    }
                    break;

                case AUTOFILL_CHANGE:
                    if (autoFillCountView != null) {
                        autoFillCountView.setText("" + count);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    public PwdMasterMainFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MxBusProvider.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        MxBusProvider.getInstance().unregister(this);
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.pwdmain_fragment, null);
        rootView.setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_app_bg));
        toolbar = rootView.findViewById(R.id.toolbar);
        listView = rootView.findViewById(R.id.pwd_main_container);
        swipeRefresh = rootView.findViewById(R.id.pwd_main_swipe);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        setupList();
        return rootView;
    }

    private void setupList() {
        setupToolbar();

        // The last number in each addItem call is both the row's tag and the id passed to
        // onItemClick, which is how findViewWithTag below and the switch in onItemClick find each
        // row.
        listView.addItem(R.drawable.password_account_info_icon,
                getResources().getString(R.string.password_acount_info), "5", 197136);

        listView.addItem(R.drawable.password_private_info_icon,
                getResources().getString(R.string.password_private_info), "10", 197152);

        listView.addItem(R.drawable.password_autosaved_pwd_icon,
                getResources().getString(R.string.password_autosaved_pwd), "20", 197168, 2);

        listView.addItem(R.drawable.pwd_generator,
                getResources().getString(R.string.password_password_generator), "", 197200, 2);

        listView.addItem(R.drawable.password_safety_info_icon,
                getResources().getString(R.string.password_security_info), "", 197184);

        // Each count label is the rightstr child of the row found by its tag, so these lookups
        // must follow the addItem calls.
        accountCountView = (TextView)listView.findViewWithTag(197136).findViewById(R.id.rightstr);
        privateCountView = (TextView)listView.findViewWithTag(197152).findViewById(R.id.rightstr);
        autoFillCountView = (TextView)listView.findViewWithTag(197168).findViewById(R.id.rightstr);

        listView.setOnItemClickListener(this);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without a network no sync starts, so the spinner is stopped right away;
                // otherwise it keeps spinning until onSyncEvent has seen all three syncs.
                if (!NetworkUtils.isNetworkAvailable()) {
                    swipeRefresh.setRefreshing(false);
                    ToastManager.getInstance().show(getString(R.string.pwd_sync_error));
                } else {
                    startSync();
                    StatsReporter.report("pwdmaster_pull_to_refresh_sync");
                }
            }
        });

        refreshCounts();
    }

    /**
     * Sets the flag before the requests so that events from these syncs are recorded in the masks.
     */
    private void startSync() {
        syncing = true;
        SyncManager.getInstance().syncNow("auto_fill_syncer");
        SyncManager.getInstance().syncNow("account_info_syncer");
        SyncManager.getInstance().syncNow("private_info_syncer");
    }

    /**
     * Runs the count queries on the calling thread with a null argument; onSyncEvent runs the same
     * queries on a background worker instead.
     */
    private void refreshCounts() {
        accountCountView.setText("" + AccountInfoManager.getInstance().getCount(null));
        privateCountView.setText("" + PrivateInfoManager.getInstance().getCount(null));
        autoFillCountView.setText("" + AutoFillSearcher.getInstance().count(null));
    }

    private void setupToolbar() {
        toolbar.setTitle(R.string.main_account_menu_password);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().finish();

            }
        });
    }

    /**
     * Each of the three handled sync ids sets its own bit and schedules a reload of one count; any
     * other id only reaches the completion check. Example: if all three report but the event with
     * bit 0x010 failed, finished is 0x111 and success is 0x101, so the spinner stops and the error
     * toast shows. Because bits are OR-ed, a repeated event from the same syncer changes nothing.
     */
    @Subscribe
    public void onSyncEvent(SyncEvent event) {
        if (event.getSyncId() == 8388629) {
            if (syncing) {
                finishedSyncMask |= 0x001;
                if (event.getStatus() == SyncEvent.SYNC_SUCCESS) {
                    successSyncMask |= 0x001;
                }
            }
            BackgroundExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    final int count = AccountInfoManager.getInstance().getCount(null);
                    Message msg = Message.obtain();
                    msg.what = ACCOUNT_CHANGE;
                    msg.arg1 = count;
                    countHandler.sendMessage(msg);
                }
            });

        } else if (event.getSyncId() == 8388630) {
            if (syncing) {
                finishedSyncMask |= 0x010;
                if (event.getStatus() == SyncEvent.SYNC_SUCCESS) {
                    successSyncMask |= 0x010;
                }
            }
            BackgroundExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    final int count = PrivateInfoManager.getInstance().getCount(null);
                    Message msg = Message.obtain();
                    msg.what = PRIVATE_CHANGE;
                    msg.arg1 = count;
                    countHandler.sendMessage(msg);
                }
            });
        } else if (event.getSyncId() == 8388627) {
            if (syncing) {
                finishedSyncMask |= 0x100;
                if (event.getStatus() == SyncEvent.SYNC_SUCCESS) {
                    successSyncMask |= 0x100;
                }
            }
            BackgroundExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    final int count = AutoFillSearcher.getInstance().count(null);
                    Message msg = Message.obtain();
                    msg.what = AUTOFILL_CHANGE;
                    msg.arg1 = count;
                    countHandler.sendMessage(msg);
                }
            });
        }

        // Both masks are reset here so the next pull-to-refresh starts from zero.
        if (syncing && finishedSyncMask == 0x111) {
            swipeRefresh.setRefreshing(false);
            syncing = false;
            finishedSyncMask = 0;
            if (successSyncMask == 0x111) {
                ToastManager.getInstance().show(R.string.note_sync_finish);
            } else {
                ToastManager.getInstance().show(R.string.pwd_sync_error);
            }
            successSyncMask = 0;
        }
    }

    /**
     * Maps each row id to a page number from 1 to 5 for the navigator; with no listener set, a tap
     * does nothing and reports nothing.
     */
    @Override
    public void onItemClick(View c, int id) {
        PwdPageNavigator listener = PwdMasterMainFragment.this.listener;
        switch (id) {
            case 197136:
                if (listener != null) {
                    StatsReporter.report("pwd_account_info_page_visit");
                    listener.showPage(1);
                }
                break;
            case 197152:
                if (listener != null) {
                    StatsReporter.report("pwd_privatae_info_page_visit");
                    listener.showPage(2);
                }
                break;
            case 197168:
                if (listener != null) {
                    StatsReporter.report("pwd_auto_fill_page_visit");
                    listener.showPage(3);
                }
                break;
            case 197184:
                if (listener != null) {
                    StatsReporter.report("pwd_security_info_page_visit");
                    listener.showPage(4);
                }
                break;
            case 197200:
                if (listener != null) {
                    listener.showPage(5);
                    StatsReporter.report("pwdmaster_pwd_generator");
                }
                break;

            default:
                break;
        }
    }
}
