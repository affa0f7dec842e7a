/*
 * Shows the note search page: a search bar whose button is enabled only while text is present,
 * above a list of past keywords. History is read from preferences on a background thread each time
 * the page becomes visible on the back stack, then handed to the adapter through a handler.
 * Submitting text or clicking a history row goes through performSearch. That method opens the
 * result page, reorders or prepends the keyword in the stored history and clears the input.
 */
package com.mx.garralia.note.search;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mx.garralia.R;
import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.core.BaseFragment;
import com.mx.garralia.core.Interface.IMultistatgePage;
import com.mx.brisarex.utils.InputMethodUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.worker.BackgroundExecutor;

import java.util.List;

public class NoteSearchFragment extends BaseFragment implements IMultistatgePage,
NoteSearchHistoryAdapter.OnItemClickListener{
    private static final String TAG = "NoteSearchFragment";
    private NoteSearchPanel searchPanel;
    private NoteSearchHistoryAdapter historyAdapter;
    /**
     * Filled by the background load in loadHistory and reordered in place by performSearch; it
     * stays null until a load finds stored history.
     */
    private List<String> searchHistory;
    /**
     * Created in loadHistory, so its messages are handled on the thread that called loadHistory.
     */
    private Handler historyHandler;
    private RecyclerView recyclerView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logInfo(TAG, "onCreate");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.note_search_page_layout, null);
        searchPanel = (NoteSearchPanel) root.findViewById(R.id.addressbar_hset);
        searchPanel.setSearchButtonResource(R.drawable.history_search_icon);
        searchPanel.setBackButtonResource(R.drawable.history_search_icon);
        searchPanel.getClearBtn().setImageResource(R.drawable.history_search_icon);
        searchPanel.setButtonEnable(false);
        searchPanel.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                Logger.logInfo(TAG, "s:" + charSequence + "; start:" + i + "; count:" + i1 + "; after:" + i2);

            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Any text enables the button and an empty field disables it, so clearing the text
                // turns the button back off.
                if (text.length() > 0) {
                    searchPanel.setButtonEnable(true);
                } else {
                    searchPanel.setButtonEnable(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        searchPanel.setOperateListener(new NoteSearchPanel.OperateListener() {
            @Override
            public void onSearch(String text) {
                performSearch(text);
            }
        });

        recyclerView = (RecyclerView) root.findViewById(R.id.search_recyclerview);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(manager);
        historyAdapter = new NoteSearchHistoryAdapter(getActivity());
        recyclerView.setAdapter(historyAdapter);
        historyAdapter.setOnItemClickListener(this);
        // If history was loaded before this view was built, the list is filled at once instead of
        // waiting for the next load.
        if (null != searchHistory && searchHistory.size() > 0) {
            historyAdapter.setHistory(searchHistory);
        }
        initBackButton(root);
        return root;
    }

    private void initBackButton(View root) {
        ImageView imageView = (ImageView) root.findViewById(R.id.toolbar_navigation);
        // On tablets the toolbar back icon finishes the host activity; on other devices it is
        // hidden.
        if (AppConfig.getInstance().isTablet())
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
        else
            imageView.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Once the activity exists, focus moves to the input field so typing can start right away.
        searchPanel.getEditText().setFocusable(true);
        searchPanel.getEditText().setFocusableInTouchMode(true);
        searchPanel.getEditText().requestFocus();
    }

    private void loadHistory() {
        // A fresh handler is made on each call. The background task assigns searchHistory before
        // sending the message, so handleMessage sees the new list.
        historyHandler = new HistoryHandler();
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                searchHistory = NoteSearchHelper.loadSearchHistory(getActivity());
                historyHandler.sendEmptyMessage(0);
            }
        });
    }

    @Override
    public void onItemClick(int pos, View view) {
        // A click at position 0 never starts a search; any other position searches the adapter's
        // item at that same position.
        if (pos != 0) {
            String keyword = historyAdapter.getItem(pos);
            performSearch(keyword);
        }
    }

    private void performSearch(String text) {
        // Keywords are trimmed, so "  cat " is searched and stored as "cat"; null or blank input
        // does nothing.
        if (null != text)
            text = text.trim();
        if (!TextUtils.isEmpty(text)) {
            NoteSearchHelper.startSearch(getActivity(), text);
            InputMethodUtils.hideSoftInput(searchPanel.getEditText());
            // A known keyword moves to the front: with history [a, b, c], searching b leaves [b,
            // a, c], and that whole list is written back. A new keyword is only prepended in
            // storage, and the in-memory list picks it up on the next loadHistory.
            if (null != searchHistory && searchHistory.contains(text)) {
                searchHistory.remove(text);
                searchHistory.add(0, text);
                //修改排序
                NoteSearchHelper.saveSearchHistory(getActivity(), searchHistory);
            } else {
                NoteSearchHelper.addSearchHistory(getActivity(), text);
            }
            // Clearing the input also disables the search button through the text watcher.
            searchPanel.getEditText().setText("");
        }
    }

    @Override
    public void onBackStackVisible() {
        Logger.logInfo(TAG, "onBackStackVisible");
        // History is reloaded every time the page becomes visible, so entries written by earlier
        // searches appear.
        loadHistory();
    }

    @Override
    public boolean handleBackPressed() {
        // This page never consumes the back press itself.
        return false;
    }

    class HistoryHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Skips the update when the view has not created the adapter yet or nothing was
            // stored; in that case onCreateView uses the loaded list later.
            if (null != historyAdapter && null != searchHistory)
                historyAdapter.setHistory(searchHistory);
        }
    }
}
