/*
 * Shows the App Plus catalogue as one list whose rows mix category headers and apps, and lets each
 * app be toggled in or out of quick dial. onCreate finds the views and starts loadApps, which
 * reads the catalogue on a background thread, polls for the cloud list while nothing is stored,
 * flattens it into rows and hands them to the adapter on the UI thread. Tapping a row's action
 * calls toggleApp, which flips the app's flags and redraws at once, while applyChanges runs the
 * repository's send, persist and clear steps in the background.
 */
package com.mx.garralia.quickdial.applications.presentation.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.core.MxActivity;
import com.mx.garralia.quickdial.applications.AppInfo;
import com.mx.garralia.quickdial.applications.data.store.AppRepoDelegate;
import com.mx.garralia.widget.ToastManager;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.worker.BackgroundExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * App Plus: the catalogue of web apps by category. Each app can be added to or removed from quick
 * dial; each change is applied at once and reported to the server.
 */
public class AppPlusActivity extends MxActivity {

    private static final String LOG_TAG = "AppPlusActivity";
    /** How often and how long to wait for the cloud catalogue when nothing is stored yet. */
    private static final int LOAD_ATTEMPTS = 20;
    /**
     * With 20 attempts of 250 ms, an empty catalogue is waited on for at most about five seconds
     * before the empty view shows.
     */
    private static final long LOAD_WAIT_MS = 250;

    private ListView listView;
    private View loadingView;
    private TextView emptyView;
    private final AppListAdapter adapter = new AppListAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_plus_activity);
        listView = (ListView) findViewById(R.id.app_plus_list);
        loadingView = findViewById(R.id.app_plus_loading);
        emptyView = (TextView) findViewById(R.id.app_plus_empty);
        listView.setAdapter(adapter);
        findViewById(R.id.app_plus_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Runs after the views are found, since loadApps changes loadingView and emptyView
        // straight away.
        loadApps();
    }

    /** Reads the catalogue off the UI thread; with nothing stored, waits for the cloud list. */
    private void loadApps() {
        // The empty text is hidden so a reload never shows it alongside the spinner.
        loadingView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Map<String, List<AppInfo>> apps = AppRepoDelegate.getInstance().getAppsByCategory();
                // The loop ends as soon as a non-empty map arrives; a catalogue already stored
                // skips it entirely.
                for (int i = 0; i < LOAD_ATTEMPTS && (apps == null || apps.isEmpty()); i++) {
                    if (i == 0) {
                        // Only the first pass asks for an update, so one request is made rather
                        // than one per attempt.
                        AppRepoDelegate.getInstance().checkAppsUpdate();
                    }
                    try {
                        Thread.sleep(LOAD_WAIT_MS);
                    } catch (InterruptedException e) {
                        // An interrupt ends the task without posting rows, so the loading view
                        // stays up.
                        return;
                    }
                    apps = AppRepoDelegate.getInstance().getAppsByCategory();
                }
                final List<Object> rows = new ArrayList<Object>();
                if (apps != null) {
                    for (Map.Entry<String, List<AppInfo>> entry : apps.entrySet()) {
                        // The map's own lists are not used: each category's list is read again
                        // with getApps, and a category with no apps gets no header row.
                        List<AppInfo> categoryApps = AppRepoDelegate.getInstance().getApps(entry.getKey());
                        if (categoryApps == null || categoryApps.isEmpty()) {
                            continue;
                        }
                        // A header is the category name as a String, followed by its AppInfo rows;
                        // getItemViewType tells them apart by type.
                        rows.add(entry.getKey());
                        rows.addAll(categoryApps);
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The read may return after the user left; the views are then left alone.
                        if (isFinishing()) {
                            return;
                        }
                        loadingView.setVisibility(View.GONE);
                        adapter.setRows(rows);
                        // The empty view also shows when polling ran out with a null map, since
                        // rows then stays empty.
                        emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
            }
        });
    }

    /** Adds the app to quick dial or takes it out. */
    void toggleApp(AppInfo app) {
        app.subscribed = !app.subscribed;
        // selected marks the apps whose state changed since they were stored.
        app.selected = true;
        app.checked = app.subscribed;
        // Only queues the background work; the toast, the report and the new button label all
        // follow from the flipped flag before the server or store is reached.
        applyChanges();
        ToastManager.getInstance().show(app.subscribed ? R.string.quick_dial_add_success
                : R.string.quick_dial_app_already_deleted);
        StatsReporter.report(app.subscribed ? "app_plus_add" : "app_plus_remove");
        adapter.notifyDataSetChanged();
    }

    /**
     * Off the UI thread: the changes go to the server and to quick dial, and the states are stored.
     * One change at a time, so the selected flags are read before they are cleared.
     */
    private void applyChanges() {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Locking on the class keeps two applies from interleaving, even across activity
                // instances.
                synchronized (AppPlusActivity.class) {
                    AppRepoDelegate delegate = AppRepoDelegate.getInstance();
                    delegate.sendSubscribes();
                    delegate.persistApps();
                    delegate.clearApps();
                    Logger.logDebug(LOG_TAG, "app changes applied");
                }
            }
        });
    }

    private class AppListAdapter extends BaseAdapter {
        /**
         * getViewTypeCount returns 2 to match these types, so ListView recycles header and app
         * rows separately.
         */
        private static final int TYPE_CATEGORY = 0;
        private static final int TYPE_APP = 1;
        private List<Object> rows = new ArrayList<Object>();

        /**
         * The loader hands over a new list it never touches again, so the list is taken as is,
         * without copying.
         */
        void setRows(List<Object> rows) {
            this.rows = rows;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change whenever setRows replaces the list.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position) instanceof AppInfo ? TYPE_APP : TYPE_CATEGORY;
        }

        @Override
        public boolean isEnabled(int position) {
            // Headers are disabled; app rows toggle only through their action text, not a row
            // click.
            return getItemViewType(position) == TYPE_APP;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object row = rows.get(position);
            if (!(row instanceof AppInfo)) {
                // The instanceof check keeps a header from reusing an app row view.
                TextView header = convertView instanceof TextView ? (TextView) convertView
                        : (TextView) getLayoutInflater().inflate(R.layout.app_plus_category_item, parent, false);
                header.setText(String.valueOf(row));
                header.setTypeface(null, Typeface.BOLD);
                return header;
            }
            View view = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.app_plus_app_item, parent, false);
            final AppInfo app = (AppInfo) row;
            ((TextView) view.findViewById(R.id.app_plus_app_name)).setText(app.appName);
            ((TextView) view.findViewById(R.id.app_plus_app_url)).setText(app.url);
            ImageView icon = (ImageView) view.findViewById(R.id.app_plus_app_icon);
            // The icon file is decoded on each bind; a null path or a failed decode falls back to
            // the default icon.
            Bitmap bitmap = app.cachePath == null ? null : BitmapFactory.decodeFile(app.cachePath);
            if (bitmap != null) {
                icon.setImageBitmap(bitmap);
            } else {
                icon.setImageResource(R.drawable.qd_default_icon);
            }
            TextView action = (TextView) view.findViewById(R.id.app_plus_app_action);
            action.setText(app.subscribed ? R.string.app_plus_added : R.string.common_add);
            // A new listener is set on every bind so a recycled view toggles the app it now shows,
            // not the one it showed before.
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleApp(app);
                }
            });
            return view;
        }
    }
}
