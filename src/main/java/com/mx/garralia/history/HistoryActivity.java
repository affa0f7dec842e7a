/*
 * Loads history through HistoryManager on a new thread for each load and applies the result on the
 * UI thread, tagged with the keyword it was searched for. Each edit of the search box starts a
 * load. A generation counter drops results that a newer load or a clear has overtaken. Row actions
 * come back from HistoryAdapter through the listener methods: delete removes the record on another
 * thread, collect hands the page to CollectManager, and a tap posts an OpenUrlEvent.
 */
package com.mx.garralia.history;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.mx.garralia.R;
import com.mx.garralia.core.MxActivity;
import com.mx.garralia.event.OpenUrlEvent;
import com.mx.garralia.history.HistoryDatabase.HistoryItem;
import com.mx.garralia.note.collect.CollectManager;
import com.mx.garralia.widget.MxAlertDialog;
import com.mx.garralia.widget.MxToolBar;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.Logger;

import java.util.ArrayList;

/**
 * The history page: visited pages newest first under a label per day, a search box that filters
 * by title or address, swipe actions to collect or delete a page, and a button that clears all.
 * Tapping a page opens it in the browser.
 */
public class HistoryActivity extends MxActivity implements HistoryAdapter.HistoryItemListener<HistoryItem> {
    private static final String LOGTAG = "HistoryActivity";

    private RecyclerView recyclerView;
    private View emptyView;
    private EditText searchEdit;
    private HistoryAdapter adapter;
    /**
     * Trimmed text of the search box; an empty string means the full list.
     */
    private String keyword = "";
    /** Generation of the latest query; older results are dropped. */
    private int queryGeneration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTabletMode(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_layout);

        MxToolBar toolBar = (MxToolBar) findViewById(R.id.tool_bar);
        toolBar.setTitle(R.string.view_title_history);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        emptyView = findViewById(R.id.history_empty);
        recyclerView = (RecyclerView) findViewById(R.id.history_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new HistoryAdapter();
        adapter.setHistoryItemListener(this);
        recyclerView.setAdapter(adapter);

        searchEdit = (EditText) findViewById(R.id.history_search_edit);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit starts a new query; trimming makes a box holding only spaces the same
                // as an empty one.
                keyword = s.toString().trim();
                loadHistory();
            }
        });

        findViewById(R.id.history_clear_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmClear();
            }
        });

        // The tracker is reset each time the page opens, and onDestroy logs the deepest position
        // it recorded.
        HistoryItemTracker.reset();
        loadHistory();
    }

    /**
     * Queries off the UI thread and shows the result (with day labels when not searching).
     */
    private void loadHistory() {
        // The keyword is copied so the result is tagged with the text it was searched for, even if
        // the box changes while the thread runs.
        final String query = keyword;
        // Each load takes a new generation number. For example, typing a and then ab starts
        // generations 1 and 2; if the result of 1 arrives last, it is dropped because 2 is the
        // latest.
        final int generation = ++queryGeneration;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<HistoryItem> items = HistoryManager.getInstance().queryHistory(query);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A result is also dropped once the page is finishing, so a late query
                        // does not touch a closing screen.
                        if (generation != queryGeneration || isFinishing()) {
                            return;
                        }
                        adapter.setHistoryData(new HistoryData(items, query));
                        updateEmptyView();
                    }
                });
            }
        }, "history-query").start();
    }

    private void updateEmptyView() {
        emptyView.setVisibility(adapter.isDataEmpty() ? View.VISIBLE : View.GONE);
    }

    private void confirmClear() {
        new MxAlertDialog.Builder(this)
                .setOwnerActivity(this)
                .setTitle(R.string.history_clear_title)
                .setMessage(R.string.history_clear_message)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Bumped so that a query still running cannot refill the list with rows
                        // that were just cleared.
                        queryGeneration++;
                        HistoryManager.getInstance().clearHistory();
                        // The list is emptied at once with the current keyword instead of running
                        // a new query.
                        adapter.setHistoryData(new HistoryData(new ArrayList<HistoryItem>(), keyword));
                        updateEmptyView();
                    }
                })
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .create().show();
    }

    @Override
    public void onDelete(final HistoryItem item) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HistoryDatabase.deleteRecord(item);
            }
        }, "history-delete").start();
        // The empty view is checked against the adapter's data right away, without waiting for the
        // delete thread.
        updateEmptyView();
    }

    @Override
    public void onSearchSelected(HistoryItem item) {
        if (item == null || item.url == null) {
            return;
        }
        // Opens the page through the event bus, then leaves the history page.
        MxBusProvider.getInstance().post(new OpenUrlEvent(item.url, OpenUrlEvent.isTabletPhoneNew()));
        finish();
    }

    @Override
    public void onAddCollect(HistoryItem item) {
        if (item == null) {
            return;
        }
        Bundle data = new Bundle();
        data.putString("web_url", item.url);
        data.putString("web_title", item.title);
        // Collect receives the page as a Bundle under the keys web_url and web_title.
        CollectManager.startCollect((FragmentActivity) this, data);
    }

    @Override
    public void onLabelClicked(View expandView) {
        // A tap on a day label closes any row left swiped open.
        adapter.close();
    }

    @Override
    public void onSwipeOpened(View expandView) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Opening a swipe row hides the soft keyboard of the search box.
        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
    }

    @Override
    public void onSwipeClosed(View expandView) {
        Logger.logDebug(LOGTAG, "swipe closed");
    }

    @Override
    protected void onDestroy() {
        Logger.logInfo(LOGTAG, "deepest position seen: " + HistoryItemTracker.getDeepestPosition());
        super.onDestroy();
    }
}
