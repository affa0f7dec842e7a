/*
 * Shows the stored unlock records as one text row each and rebuilds them after every sync.
 * onCreateView fills the list from SecurityInfoStore at once. A pull-down starts
 * SecurityInfoManager.sync on a background thread, and the RecordsChangedEvent it posts on the bus
 * brings control back here, where the rows are rebuilt on the UI thread. Bus registration lasts
 * from onCreate to onDestroy, longer than the views live, so the handler must cope with views not
 * yet created or a fragment no longer added.
 */
package com.mx.garralia.pwdmaster.securityinfo;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.pwdmaster.PwdFragment;
import com.mx.garralia.pwdmaster.cardbase.view.PwdMxToolBar;
import com.mx.garralia.widget.ToastManager;
import com.mx.brisarex.bus.MxBusProvider;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the unlocks of the password manager on all devices of the account, newest first. Pulling
 * down syncs them with the server.
 */
public class PwdDeviceRecordsFragment extends PwdFragment {
    private ListView listView;
    private TextView emptyView;
    private SwipeRefreshLayout refreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy; a subscriber left registered would keep getting
        // events after the fragment is gone.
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
        View root = inflater.inflate(R.layout.pwd_device_records_layout, null);
        PwdMxToolBar toolbar = (PwdMxToolBar) root.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.pwd_security_device_records);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's back arrow leaves this page through the hosting activity's
                // fragment stack.
                activity.popFragment();
            }
        });
        listView = (ListView) root.findViewById(R.id.pwd_device_records_list);
        emptyView = (TextView) root.findViewById(R.id.pwd_device_records_empty);
        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // This only starts the background sync; the spinner is stopped in onRecordsChanged
                // when the result event arrives.
                SecurityInfoManager.sync();
            }
        });
        // Shows what is already stored, without waiting for the server.
        showRecords();
        return root;
    }

    private void showRecords() {
        List<String> rows = new ArrayList<>();
        for (SecurityInfo info : SecurityInfoStore.getInstance().getRecords()) {
            StringBuilder sb = new StringBuilder();
            // For time text T, device name D and address A the row reads "T\nD  A"; a null device
            // name becomes empty so the row never shows "null".
            sb.append(info.timeText).append('\n').append(info.deviceName == null ? "" : info.deviceName);
            if (!TextUtils.isEmpty(info.extraInfo)) {
                sb.append("  ").append(info.extraInfo);
            }
            rows.add(sb.toString());
        }
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, rows));
        // The empty text and the list always take opposite visibilities, so exactly one of them is
        // shown.
        emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        listView.setVisibility(rows.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Subscribe
    public void onRecordsChanged(final SecurityInfoManager.RecordsChangedEvent event) {
        // An event can arrive before onCreateView has set the views; it is dropped, and
        // onCreateView reads the store itself anyway.
        if (listView == null) {
            return;
        }
        // The event is posted from the sync's background thread, so the views are touched only
        // inside this runnable, on the UI thread.
        listView.post(new Runnable() {
            @Override
            public void run() {
                // The fragment may have been detached by the time this runs, and getContext would
                // then give the adapter no context.
                if (!isAdded()) {
                    return;
                }
                // The spinner runs only after a pull-down here, so the toast reports that sync;
                // syncs started elsewhere just refresh the rows.
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                    ToastManager.getInstance().show(event.success ? R.string.pwd_sync_finish : R.string.pwd_sync_error);
                }
                showRecords();
            }
        });
    }
}
