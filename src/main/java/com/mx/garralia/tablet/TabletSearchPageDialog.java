/*
 * Shows the tablet search page as a top-anchored, undimmed dialog fragment holding an address
 * panel above a suggestion list. Typed text switches between RECOMMEND and SEARCH modes through
 * applyState, which keeps the panel, the adapter and the list visibility in step. Opening an item
 * or submitting text posts an OpenUrlEvent, records history on a background thread and closes
 * after a short delay. Cancelling while the soft keyboard is up waits for a SoftInputModeEvent
 * reporting it hidden, and the bus registrations made in onCreate and onCreateView are undone in
 * onDismiss.
 */
package com.mx.garralia.tablet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.address.AddressPanel;
import com.mx.garralia.address.HotWordItem;
import com.mx.garralia.address.MxSearchPageDialog;
import com.mx.garralia.address.MxSearchPageDialog.SearchMode;
import com.mx.garralia.address.SearchDataProvider;
import com.mx.garralia.address.SearchHistoryManager;
import com.mx.garralia.address.SuggestionAdapter;
import com.mx.garralia.address.model.Suggestion;
import com.mx.garralia.address.model.SuggestionStub;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.core.BaseDialogFragment;
import com.mx.garralia.core.ForegroundActivityTracker;
import com.mx.garralia.event.OpenUrlEvent;
import com.mx.garralia.event.SearchDialogDismissEvent;
import com.mx.garralia.event.SoftInputModeEvent;
import com.mx.garralia.main.MainFragment;
import com.mx.garralia.quickdial.applications.data.store.AppRepoDelegate;
import com.mx.garralia.widget.WrapContentLinearLayoutManager;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.ClickUtils;
import com.mx.brisarex.utils.InputMethodUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.utils.StringUtils;
import com.mx.brisarex.worker.BackgroundExecutor;
import com.squareup.otto.Subscribe;

public class TabletSearchPageDialog extends BaseDialogFragment {
    private static final String TAG = "TabletSearchPageDialog";

    private View rootView;
    private AddressPanel addressPanel;
    private View searchListContainer;
    private RecyclerView recyclerView;

    /**
     * readArguments overwrites this with the "address_url" argument, which is null when that key
     * is absent.
     */
    private String initialUrl = ""; // set by readArguments
    /**
     * Start position handed to addressPanel.startSearchAnimation; 0 when the argument is missing.
     */
    private int searchIconStartX = 0;
    private MxSearchPageDialog.SearchDismissListener dismissListener;
    /**
     * Current mode; applyState compares against it by ordinal, so assigning it directly skips the
     * view updates.
     */
    private SearchMode searchState = SearchMode.RECOMMEND;
    private SuggestionAdapter suggestionAdapter;
    private SearchDataProvider suggestionSource;
    private Runnable showKeyboardTask;
    /**
     * Last keyboard state reported by SoftInputModeEvent; it starts as hidden, so a cancel before
     * any event dismisses at once.
     */
    private int softInputMode = SoftInputModeEvent.ACTION_HIDE;
    /**
     * Set by onCancel while the keyboard is shown, and consumed once by onSoftInputModeChanged
     * when the hide event arrives.
     */
    private boolean pendingDismiss;
    /**
     * Milliseconds between posting an OpenUrlEvent and closing the dialog.
     */
    private final int delayMillis = 300;

    public void setDismissListener(MxSearchPageDialog.SearchDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the view exists so keyboard and dismiss events are received; onDismiss
        // unregisters it.
        MxBusProvider.getInstance().register(this);
        // Must run before onCreateView, which reads searchIconStartX and searchState.
        readArguments();
        initSuggestionSource();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.address_search_page_layout, null);
        addressPanel = (AddressPanel) rootView.findViewById(R.id.addressbar_hset);

        addressPanel.setContext(getActivity());

        // Reads the same argument as initialUrl; a missing bundle or null URL leaves the panel
        // text unchanged.
        if (getArguments() != null) {
            String url = getArguments().getString("address_url");
            if (url != null) {
                addressPanel.setText(url);
            }
        }
        addressPanel.setTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Logger.logInfo(TAG, "s:" + s + "; start:" + start + "; count:" + count + "; after:" + after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Non-empty text moves to SEARCH, updates the adapter query, filters the data
                // source and enables the go action; clearing the text returns to RECOMMEND and
                // disables it. changeState is not forced, so later keystrokes in SEARCH only
                // refresh the query and filter.
                if (!TextUtils.isEmpty(s)) {
                    changeState(SearchMode.SEARCH);
                    suggestionAdapter.setQuery(s == null ? null : s.toString());
                    if (!TextUtils.isEmpty(s)) {
                        suggestionSource.getFilter().filter(s.toString());
                    }
                    addressPanel.setTextGo(true);
                } else {
                    changeState(SearchMode.RECOMMEND);
                    addressPanel.setTextGo(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        addressPanel.setOperateListener(new AddressPanel.AddressOperateListener() {
            @Override
            public void onSubmit(String url) {
                StatsReporter.report("go_search");
                searchWithText(url);
            }

            @Override
            public void onCancel() {
                StatsReporter.report("cancel_search");
                // The panel is disabled and unfocused so no more input arrives while closing;
                // onResume enables it again.
                addressPanel.setEnabled(false);
                addressPanel.getEditText().clearFocus();

                // With the keyboard up, the dismiss is deferred: the flag is set and the keyboard
                // hidden, and onSoftInputModeChanged dismisses once the hide event arrives.
                if (softInputMode == SoftInputModeEvent.ACTION_HIDE) {
                    dismiss();
                } else {
                    pendingDismiss = true;
                    InputMethodUtils.hideSoftInput(addressPanel.getEditText());
                }
            }

            @Override
            public void onClear() {
                // Not forced, so clearing while already in RECOMMEND changes nothing.
                applyState(SearchMode.RECOMMEND, false);
            }
        });
        addressPanel.startSearchAnimation(searchIconStartX);

        searchListContainer = rootView.findViewById(R.id.search_list_container);
        // A click on the list container that no child handles dismisses the dialog.
        searchListContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        recyclerView = (RecyclerView) searchListContainer.findViewById(R.id.search_recyclerview);
        int pleft = (int) getContext().getResources().getDimension(R.dimen.search_dialog_padding_left);
        int pbottom = (int) getContext().getResources().getDimension(R.dimen.search_dialog_padding_bottom);
        recyclerView.setPadding(pleft, 0, pleft, pbottom);
        final WrapContentLinearLayoutManager wrapContentLinearLayoutManager = new WrapContentLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(wrapContentLinearLayoutManager);
        recyclerView.setItemAnimator(null);

        suggestionAdapter = new SuggestionAdapter(getContext());
        // The adapter gets its own bus registration, which onDismiss removes together with this
        // fragment's.
        MxBusProvider.getInstance().register(suggestionAdapter);
        suggestionAdapter.setItemActionListener(suggestionListener);
        suggestionAdapter.setDataSource(suggestionSource);
        suggestionAdapter.setHotWordState(getResources().getConfiguration().orientation);
        suggestionAdapter.setHasRecommend(false);
        recyclerView.setAdapter(suggestionAdapter);

        // Forced because searchState already equals the initial mode; without force, applyState
        // would skip setting the mode on the new panel and adapter.
        applyState(searchState, true);
        return rootView;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();

        WindowManager.LayoutParams attributes = window.getAttributes();
        // The window hangs from the top, moved down by the tab bar height minus the dialog
        // padding.
        attributes.gravity = Gravity.TOP;
        attributes.y = AppContext.getDimensionPixelSize(R.dimen.tb_tab_height) - AppContext.getDimensionPixelSize(R.dimen.tablet_dialog_padding);
        window.setAttributes(attributes);

        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                Logger.logInfo(TAG, "" + System.currentTimeMillis());
                // Only the release of the back key is examined, and it is consumed when
                // ClickUtils.isFastClick() returns true; otherwise default back handling runs, and
                // other keys are never consumed.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    return ClickUtils.isFastClick();
                }
                return false;
            }
        });

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The keyboard is requested 700 ms later, after the dialog has had time to show; onDismiss
        // removes the task if it is still pending.
        createShowKeyboardTask();
        addressPanel.getEditText().postDelayed(showKeyboardTask, 700);
    }

    @Override
    public void onStart() {
        super.onStart();

        //设置对话框背景透明
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.dimAmount = 0.0f;
        window.setAttributes(attributes);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logInfo(TAG, "onResume: TIMESTAMP search:" + System.currentTimeMillis());
        Logger.logInfo(TAG, "onResume: " + (showKeyboardTask == null));
        // showKeyboardTask exists only after onActivityCreated; each resume enables the panel
        // again (onCancel disables it), focuses the edit text and requests the keyboard after 700
        // ms.
        if (showKeyboardTask != null) {
            addressPanel.setEnabled(true);
            EditText et = addressPanel.getEditText();
            et.setFocusableInTouchMode(true);
            et.requestFocus();
            et.postDelayed(showKeyboardTask, 700);
        }
        getDialog().getWindow().getAttributes();
        // Width is the tablet content width plus the dialog padding on each side; height wraps the
        // content.
        int width = TabletWindowHelper.getTabletContentWidth(getContext()) + AppContext.getDimensionPixelSize(R.dimen.tablet_dialog_padding) * 2;
        getDialog().getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Undoes both bus registrations and drops a keyboard request still queued on the edit
        // text.
        MxBusProvider.getInstance().unregister(suggestionAdapter);
        MxBusProvider.getInstance().unregister(this);

        addressPanel.getEditText().removeCallbacks(showKeyboardTask);

        // The foreground activity is cast to FragmentActivity; when its content fragment is a
        // MainFragment, it receives enterCauseBySearchDialog(null).
        FragmentActivity fragmentActivity = (FragmentActivity) ForegroundActivityTracker.getInstance().getActivity();
        Fragment fragment = fragmentActivity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (fragment != null && fragment instanceof MainFragment) {
            MainFragment.class.cast(fragment).enterCauseBySearchDialog(null);
        }
        // closeDialog clears the listener before finishing a non-browser host, so in that path the
        // listener is skipped.
        if (dismissListener != null) {
            dismissListener.onDialogDismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After destruction, a SuggestionStub is posted on the bus and the app repository cache is
        // cleared off the main thread.
        MxBusProvider.getInstance().post(new SuggestionStub());
        clearAppsCache();
    }

    private void clearAppsCache() {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                AppRepoDelegate.getInstance().clearApps();
            }
        });
    }

    @Subscribe
    public void onSoftInputModeChanged(SoftInputModeEvent softInputModeEvent) {
        Logger.logInfo(TAG, "onSoftInputModeChanged:" + softInputModeEvent.getAction());
        softInputMode = softInputModeEvent.getAction();
        // A hide event completes a cancel that onCancel deferred; the flag is reset first so a
        // later hide cannot dismiss again, and dismiss runs 280 ms later on the main handler.
        if (pendingDismiss && softInputMode == SoftInputModeEvent.ACTION_HIDE) {
            pendingDismiss = false; // reset
            AppContext.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, 280);
        }
    }

    @Subscribe
    public void onSearchDialogDismiss(SearchDialogDismissEvent searchDialogDismissEvent) {
        // Any SearchDialogDismissEvent posted on the bus closes this dialog.
        dismiss();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.logInfo(TAG, "orientation: " + newConfig.orientation);
    }

    private void initSuggestionSource() {
        suggestionSource = new SearchDataProvider();
    }

    private void readArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            initialUrl = bundle.getString("address_url");
            searchIconStartX = bundle.getInt("searchicon_start_x", 0);
            // A missing or null "state" falls back to RECOMMEND.
            searchState = (SearchMode) bundle.getSerializable("state");
            if (searchState == null) {
                searchState = SearchMode.RECOMMEND;
            }
        }
    }

    /**
     * recordVisit runs on BackgroundExecutor rather than on the click's thread.
     */
    private void recordSuggestion(final Suggestion suggestion) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                SearchHistoryManager.getInstance().recordVisit(suggestion);
            }
        });
    }

    public void changeState(SearchMode newState) {
        applyState(newState, false);
    }

    /**
     * A mode is applied only when its ordinal differs from the current one or force is true. EDIT
     * hides the list, while RECOMMEND and SEARCH show it and switch the adapter; every applied
     * case then hands the new mode to the panel and the adapter. The boolean results of
     * showRecommend and showSearch are not used here.
     */
    public void applyState(SearchMode newMode, boolean force) {
        if (newMode.ordinal() != searchState.ordinal() || force) {
            searchState = newMode;
            if (newMode == SearchMode.EDIT) {
                hideListIfEditing();
            } else if (newMode == SearchMode.RECOMMEND) {
                showRecommend();
            } else if (newMode == SearchMode.SEARCH) {
                showSearch();
            }
            addressPanel.setMode(newMode);
            suggestionAdapter.setMode(newMode);
        }
    }

    public void hideListIfEditing() {
        // applyState assigns searchState before this call, so entering EDIT through it always
        // hides the list.
        if (searchState == SearchMode.EDIT) {
            hideResultList();
        }
    }

    /**
     * Returns true only when the adapter was not yet in RECOMMEND and had to be switched.
     */
    public boolean showRecommend() {
        showResultList();

        boolean shouldUpdate = false;
        if (suggestionAdapter.getMode() != SearchMode.RECOMMEND) {
            suggestionAdapter.setMode(SearchMode.RECOMMEND);
            shouldUpdate = true;
        }

        return shouldUpdate;
    }

    public boolean showSearch() {
        showResultList();

        boolean shouldUpdate = false;
        if (suggestionAdapter.getMode() != SearchMode.SEARCH) {
            suggestionAdapter.setMode(SearchMode.SEARCH);
            shouldUpdate = true;
        }

        return shouldUpdate;
    }

    /**
     * In RECOMMEND the suggestion's text is recorded and opened; in any other mode its url is
     * opened without recording. An empty field ignores the click, and a successful open closes the
     * dialog after delayMillis.
     */
    private void onRecommendClick(Suggestion suggestion) {
        if (suggestion != null) {
            if (searchState == SearchMode.RECOMMEND) {
                if (!TextUtils.isEmpty(suggestion.text)) {
                    recordSuggestion(suggestion);
                    MxBusProvider.getInstance().post(new OpenUrlEvent(suggestion.text, OpenUrlEvent.isTabletPhoneNew()));
                    rootView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            closeDialog();
                        }
                    }, delayMillis);
                }
            } else {
                if (!TextUtils.isEmpty(suggestion.url)) {
                    MxBusProvider.getInstance().post(new OpenUrlEvent(suggestion.url, OpenUrlEvent.isTabletPhoneNew()));
                    rootView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            closeDialog();
                        }
                    }, delayMillis);
                }
            }
        }
    }

    private void onSuggestionClick(Suggestion suggestion) {
        // Unlike onRecommendClick, this always opens and records the text, whatever the mode; a
        // null suggestion or empty text does nothing.
        if (suggestion == null || TextUtils.isEmpty(suggestion.text)) return;
        recordSuggestion(suggestion);
        MxBusProvider.getInstance().post(new OpenUrlEvent(suggestion.text, OpenUrlEvent.isTabletPhoneNew()));
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                closeDialog();
            }
        }, delayMillis);
    }

    private void removeSuggestion(Suggestion suggestion) {
        // Entries without text are ignored; others are removed from the data source's recent list.
        if (suggestion == null || TextUtils.isEmpty(suggestion.text)) {
            return;
        }
        suggestionSource.removeRecent(suggestion);
    }

    private void searchWithText(String text) {
        // A submit opens a page only when the adapter is in SEARCH mode. Submitting from an empty
        // box, for example, leaves the mode at RECOMMEND and just closes. Non-empty text is also
        // stored in history as a HotWordItem titled with it.
        if (suggestionAdapter != null && suggestionAdapter.getMode() == SearchMode.SEARCH) {
            Logger.logInfo("TimeStamp", "1." + System.currentTimeMillis());
            MxBusProvider.getInstance().post(new OpenUrlEvent(text, OpenUrlEvent.isTabletPhoneNew()));
            if (!StringUtils.isEmpty((CharSequence) text)) {
                HotWordItem hotwordItem = new HotWordItem();
                hotwordItem.setTitle(text);
                recordSuggestion(hotwordItem);
            }
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    closeDialog();
                }
            }, delayMillis);
        } else {
            closeDialog();
        }

    }

    private void showResultList() {
        if (recyclerView != null) recyclerView.setVisibility(View.VISIBLE);
    }

    private void hideResultList() {
        if (recyclerView != null) recyclerView.setVisibility(View.GONE);
    }

    private void createShowKeyboardTask() {
        showKeyboardTask = new Runnable() {
            @Override
            public void run() {
                // If the fragment is detached when the delayed task runs, nothing happens;
                // SHOW_IMPLICIT asks for the keyboard without forcing it.
                if (getActivity() != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(addressPanel.getEditText(), InputMethodManager.SHOW_IMPLICIT);
                }
            }
        };
    }

    private void closeDialog() {
        Activity activity = getActivity();
        if (activity != null) {
            // Inside MxBrowserActivity only the dialog is dismissed; any other host activity is
            // finished, and the listener is cleared first.
            if (activity instanceof MxBrowserActivity) {
                dismiss();
            } else {
                dismissListener = null;//进入搜索不再回调
                activity.finish();
            }
        }
    }

    private SuggestionAdapter.ItemActionListener suggestionListener = new SuggestionAdapter.ItemActionListener() {
        @Override
        public void onItemOpen(Suggestion suggestion) {
            // Repeated clicks that ClickUtils.isFastClick flags are ignored for open and select,
            // while removals are not throttled.
            if (ClickUtils.isFastClick()) {
            } else {
                onRecommendClick(suggestion);
            }
        }

        @Override
        public void onItemSelect(Suggestion suggestion) {
            if (ClickUtils.isFastClick()) {
            } else {
                onSuggestionClick(suggestion);
            }
        }

        @Override
        public void onItemRemove(Suggestion suggestion) {
            removeSuggestion(suggestion);
        }
    };
}
