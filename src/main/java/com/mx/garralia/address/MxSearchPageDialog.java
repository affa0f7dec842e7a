/*
 * A search dialog that combines an AddressPanel with a RecyclerView of suggestions. Typing
 * switches the mode: non-empty text moves to SEARCH and filters the SearchDataProvider, and empty
 * text returns to RECOMMEND. applyState keeps the panel, the adapter and the list's visibility in
 * step with the state field. Submitting a query or tapping a suggestion posts an OpenUrlEvent on
 * the bus and records history on a background thread, then after a short delay closes the dialog
 * or finishes a host activity that is not MxBrowserActivity. The fragment and its adapter stay
 * registered with the event bus until dismissal, which unregisters them and notifies the main
 * fragment and the dismiss listener.
 */
package com.mx.garralia.address;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.core.BaseDialogFragment;
import com.mx.garralia.core.ForegroundActivityTracker;
import com.mx.garralia.event.OpenUrlEvent;
import com.mx.garralia.event.SearchDialogDismissEvent;
import com.mx.garralia.event.SoftInputModeEvent;
import com.mx.garralia.address.model.Suggestion;
import com.mx.garralia.address.model.SuggestionStub;
import com.mx.garralia.intent.StatusBarHelper;
import com.mx.garralia.main.MainFragment;
import com.mx.garralia.quickdial.applications.data.store.AppRepoDelegate;
import com.mx.garralia.shortcut.ShortcutManager;
import com.mx.garralia.tablet.TabletWindowHelper;
import com.mx.garralia.widget.WrapContentLinearLayoutManager;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.ClickUtils;
import com.mx.brisarex.utils.InputMethodUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.utils.StringUtils;
import com.mx.brisarex.worker.BackgroundExecutor;
import com.squareup.otto.Subscribe;

public class MxSearchPageDialog extends BaseDialogFragment {
    private static final String TAG = "MxSearchPageDialog";
    /** URL. */
    private String url = "";
    /** Start x position of search icon. */
    private int searchIconStartX = 0;
    /** Search Mode. */
    private SearchMode state = SearchMode.RECOMMEND;

    /**
     * Last soft keyboard state reported by a SoftInputModeEvent; it starts as hidden, so a cancel
     * before any event dismisses at once.
     */
    private int softInputMode = SoftInputModeEvent.ACTION_HIDE;

    /**
     * SearchMode includes Edit, Recommend and Search.
     */
    public enum SearchMode {EDIT, RECOMMEND, SEARCH}

    private View dialogView;

    /**
     * Created in onActivityCreated, posted with a 700 ms delay from there and from onResume, and
     * removed in onDismiss.
     */
    private Runnable showKeyboardTask;
    private AddressPanel addressPanel;
    private View searchListContainer;
    private RecyclerView recyclerView;

    /**
     * Interface SearchDismissListener.
     */
    public interface SearchDismissListener {
        void onDialogDismiss();
    }

    private SearchDismissListener dismissListener;

    /**
     * Set when cancel has to hide the keyboard first; the next hidden event clears it and
     * dismisses.
     */
    private boolean dismissAfterHide;
    /**
     * Milliseconds between opening a URL and closing the dialog.
     */
    private final int dismissDelay = 300;

    private SuggestionAdapter suggestionAdapter;
    private SearchDataProvider suggestionSource;

    /**
     * Set Dismiss listener.
     *
     * @param listener
     */
    public void setDismissListener(SearchDismissListener listener) {
        dismissListener = listener;
    }

    /**
     * Override method onCreate.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDismiss; the @Subscribe methods receive events
        // only in between.
        MxBusProvider.getInstance().register(this);
        readArguments();
        initSuggestionSource();
    }

    /**
     * Override method onCreateView.
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent view; the returned view becomes the dialog content.
        this.dialogView = inflater.inflate(R.layout.address_search_page_layout, null);
        addressPanel = (AddressPanel) dialogView.findViewById(R.id.addressbar_hset);
        addressPanel.setContext(getActivity());

        // The panel starts with the address_url argument when one is given; readArguments also
        // stores it in url.
        if (getArguments() != null) {
            String text = getArguments().getString("address_url");
            if (text != null) {
                addressPanel.setText(text);
            }
        }

        addressPanel.setTextWatcher(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // setMode runs before setTextGo because a mode change rewrites the button label.
                // Example: the first typed character moves RECOMMEND to SEARCH, the panel writes
                // cancel, then setTextGo(true) writes go; the reverse order would leave cancel
                // showing.
                if (!TextUtils.isEmpty(s)) {
                    setMode(SearchMode.SEARCH);
                    suggestionAdapter.setQuery(s == null ? null
                            : s.toString());
                    if (!TextUtils.isEmpty(s)) {
                        suggestionSource.getFilter().filter(s.toString());
                    }
                    addressPanel.setTextGo(true);
                } else {
                    setMode(SearchMode.RECOMMEND);
                    addressPanel.setTextGo(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Logger.logInfo(TAG, "s:" + s + "; start:" + start + "; count:" + count + "; after:" + after);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        addressPanel.setOperateListener(new AddressPanel.AddressOperateListener() {
            @Override
            public void onSubmit(String text) {
                StatsReporter.report("go_search");
                submitSearch(text);
            }

            @Override
            public void onCancel() {
                StatsReporter.report("cancel_search");
                // The panel is disabled and loses focus here; if the fragment resumes, onResume
                // enables it and requests focus again.
                addressPanel.setEnabled(false);
                addressPanel.getEditText().clearFocus();

                // If the keyboard is already hidden there is nothing to wait for; otherwise
                // dismissal waits for onSoftInputModeChanged.
                if (softInputMode == SoftInputModeEvent.ACTION_HIDE) {
                    dismiss();
                } else {
                    dismissAfterHide = true;
                    // Hide the input method; the dialog is dismissed once it reports being hidden.
                    InputMethodUtils.hideSoftInput(addressPanel.getEditText());
                }
            }

            @Override
            public void onClear() {
                // Not forced, so nothing happens if the dialog is already in RECOMMEND.
                applyState(SearchMode.RECOMMEND, false);
            }
        });
        // A start offset of 0, the default when the argument is missing, lets the panel use half
        // its own width.
        addressPanel.startSearchAnimation(searchIconStartX);

        searchListContainer = dialogView.findViewById(R.id.search_list_container);
        // Tapping the area around the list closes the dialog.
        searchListContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        recyclerView = (RecyclerView) searchListContainer.findViewById(R.id.search_recyclerview);
        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // With no item animator, list updates from filtering appear without change animations.
        recyclerView.setItemAnimator(null);

        suggestionAdapter = new SuggestionAdapter(this.getContext());
        // The adapter receives bus events until onDismiss unregisters it.
        MxBusProvider.getInstance().register(suggestionAdapter);
        suggestionAdapter.setItemActionListener(suggestionClickListener);

        suggestionAdapter.setDataSource(suggestionSource);
        suggestionAdapter.setHotWordState(getResources().getConfiguration().orientation);
        suggestionAdapter.setHasRecommend(true);
        recyclerView.setAdapter(suggestionAdapter);

        // Forced so the initial state from the arguments is applied even though the state field
        // already holds it.
        applyState(state, true);
        return this.dialogView;
    }

    /**
     * Override method onCreateDialog.
     *
     * @param savedInstanceState
     */
    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                Logger.logInfo(TAG, "" + System.currentTimeMillis());
                // Swallow a back key release that follows too quickly after the last click.
                return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                        && ClickUtils.isFastClick();

            }
        });
        // The window pans instead of resizing when the keyboard opens; on tablets
        // TabletWindowHelper sets the dialog size.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        if (AppConfig.getInstance().isTablet()) {
            TabletWindowHelper.applyDialogSize(dialog.getWindow());
        }
        return dialog;
    }

    /**
     * Override method onActivityCreated.
     *
     * @param savedInstanceState
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        prepareKeyboardShow();
        // The keyboard is requested 700 ms after the view exists, which comes after the panel's
        // own 500 ms focus request.
        addressPanel.getEditText().postDelayed(showKeyboardTask, 700L);
    }

    /**
     * Override method onResume.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.logInfo(TAG, "onResume: TIMESTAMP search:" + System.currentTimeMillis());
        Logger.logInfo(TAG, "onResume: " + (showKeyboardTask == null));
        // Once onActivityCreated has created the task, every resume enables the panel again after
        // a cancel disabled it, refocuses the field and schedules the keyboard again.
        if (showKeyboardTask != null) {
            addressPanel.setEnabled(true);
            EditText editText = addressPanel.getEditText();
            editText.setFocusableInTouchMode(true);
            editText.requestFocus();
            editText.postDelayed(showKeyboardTask, 700L);
        }
        StatusBarHelper.applyToWindow(this.getDialog().getWindow());
    }

    /**
     * Override method onAttach.
     *
     * @param activity
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    /**
     * onDismiss.
     *
     * @param dialog
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Both bus registrations from onCreate and onCreateView are undone, and any pending
        // keyboard task is dropped.
        MxBusProvider.getInstance().unregister(suggestionAdapter);
        MxBusProvider.getInstance().unregister(this);
        addressPanel.getEditText().removeCallbacks(showKeyboardTask);
        // Notify the main fragment that the search dialog has closed.
        FragmentActivity activity = (FragmentActivity) ForegroundActivityTracker.getInstance().getActivity();
        if (activity != null) {
            Fragment mainFragment = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);

            // Only a MainFragment in the content container is notified; any other fragment, or
            // none, is ignored.
            if (mainFragment != null && mainFragment instanceof MainFragment) {

                ((MainFragment) mainFragment).enterCauseBySearchDialog(null);

            }
        }

        // Not reached when dismissOrFinish has cleared the listener before finishing a non-browser
        // activity.
        if (dismissListener != null) {
            dismissListener.onDialogDismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A SuggestionStub is posted on the bus on destroy, and apps are persisted on the
        // background executor rather than the main thread.
        MxBusProvider.getInstance().post(new SuggestionStub());

        persistAppsInBackground();
    }

    private void persistAppsInBackground() {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                AppRepoDelegate.getInstance().persistApps();
            }
        });
    }

    @Subscribe
    public void onSoftInputModeChanged(SoftInputModeEvent event) {
        Logger.logInfo(TAG, "onSoftInputModeChanged:" + event.getAction());
        // The latest state is stored first so a later cancel can decide whether it must wait.
        softInputMode = event.getAction();
        if (dismissAfterHide && softInputMode == SoftInputModeEvent.ACTION_HIDE) {
            dismissAfterHide = false;
            // The dismiss runs on the main thread 280 ms after the hidden report, and once per
            // cancel because the flag is cleared first.
            AppContext.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, 280L);
        }
    }

    @Subscribe
    public void onSearchDialogDismiss(SearchDialogDismissEvent event) {
        dismiss();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.logInfo(TAG, "orientation: " + newConfig.orientation);
    }

    private void initSuggestionSource() {
        this.suggestionSource = new SearchDataProvider();
    }

    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            this.url = args.getString("address_url");
            this.searchIconStartX = args.getInt(
                    "searchicon_start_x", 0);
            // A missing or null state argument falls back to RECOMMEND; without any arguments the
            // field defaults remain.
            this.state = (SearchMode) args.getSerializable("state");
            if (this.state == null) {
                this.state = SearchMode.RECOMMEND;
            }
        }
    }

    /**
     * History writes run on the background executor, so the click handlers return at once.
     */
    private void saveHistoryItem(final Suggestion item) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                SearchHistoryManager.getInstance().recordVisit(item);
            }
        });
    }

    /**
     * Set to search mode.
     *
     * @param newMode
     */
    public void setMode(SearchMode newMode) {
        this.applyState(newMode, false);
    }

    /**
     * Apply searchMode change.
     *
     * @param newMode
     * @param force
     */
    public void applyState(SearchMode newMode, boolean force) {

        int newState = newMode.ordinal();

        // Nothing changes unless the mode differs or force is set. Example: in SEARCH,
        // applyState(RECOMMEND, false) compares 1 with 2 and switches, while applyState(SEARCH,
        // false) does nothing.
        if (newState != this.state.ordinal() || force) {
            // The field is updated before the switch methods run because onEditState checks it.
            this.state = newMode;

            if (newState == SearchMode.EDIT.ordinal()) {
                this.onEditState();

            } else if (newState == SearchMode.RECOMMEND.ordinal()) {
                this.switchToRecommend();

            } else if (newState == SearchMode.SEARCH.ordinal()) {
                this.switchToSearch();

            }

            // Panel and adapter receive the new mode on every applied change, after the list
            // visibility has been set.
            addressPanel.setMode(newMode);
            suggestionAdapter.setMode(newMode);
        }

    }

    public void onEditState() {
        // Hides the list only while the state is EDIT.
        if (this.state == SearchMode.EDIT) {
            hideSuggestionList();
        }
    }

    /**
     * Switch To Recommend.
     */
    public boolean switchToRecommend() {
        // Shows the list and returns true only when the adapter was not already in RECOMMEND;
        // applyState ignores this result.
        boolean result = false;
        showSuggestionList();

        if (suggestionAdapter.getMode() != SearchMode.RECOMMEND) {
            suggestionAdapter.setMode(SearchMode.RECOMMEND);
            result = true;
        }
        return result;
    }

    /**
     * Switch To Search.
     */
    public boolean switchToSearch() {
        // Shows the list and returns true only when the adapter was not already in SEARCH;
        // applyState ignores this result.
        boolean result = false;
        showSuggestionList();

        if (suggestionAdapter.getMode() != SearchMode.SEARCH) {
            suggestionAdapter.setMode(SearchMode.SEARCH);
            result = true;
        }
        return result;
    }

    private void onRecommendItemClick(final Suggestion item) {
        if (item != null) {
            // In RECOMMEND the item's text is opened and saved to history; in other modes its url
            // is opened and no history is written. An item whose value is empty is ignored and the
            // dialog stays open.
            if (this.state == SearchMode.RECOMMEND) {
                if (!TextUtils.isEmpty(item.text)) {
                    saveHistoryItem(item);
                    MxBusProvider.getInstance().post(
                            new OpenUrlEvent(item.text, OpenUrlEvent.isTabletPhoneNew()));
                    dialogView.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            dismissOrFinish();
                        }
                    }, dismissDelay);
                }
            } else {
                if (!TextUtils.isEmpty(item.url)) {
                    MxBusProvider.getInstance().post(
                            new OpenUrlEvent(item.url, OpenUrlEvent.isTabletPhoneNew()));
                    dialogView.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            dismissOrFinish();
                        }
                    }, dismissDelay);
                }
            }
        }
    }

    private void onSuggestionClick(final Suggestion item) {
        // Opens the item's text, records it and closes after dismissDelay; a null item or empty
        // text does nothing.
        if (item != null && !TextUtils.isEmpty(item.text)) {
            saveHistoryItem(item);

            MxBusProvider.getInstance().post(
                    new OpenUrlEvent(item.text, OpenUrlEvent.isTabletPhoneNew()));

            dialogView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    dismissOrFinish();
                }
            }, dismissDelay);

        }
    }

    private void onItemRemove(final Suggestion item) {
        // Only items with non-empty text are removed from the data source's recent entries.
        if (item != null && !TextUtils.isEmpty(item.text)) {
            suggestionSource.removeRecent(item);
        }
    }

    /**
     * Handles actions on suggestion items.
     */
    private SuggestionAdapter.ItemActionListener suggestionClickListener = new SuggestionAdapter.ItemActionListener() {
        @Override
        public void onItemOpen(Suggestion item) {
            // Open and select are dropped when ClickUtils reports a fast click; remove has no such
            // check.
            if (!ClickUtils.isFastClick()) {
                MxSearchPageDialog.this.onRecommendItemClick(item);
            }
        }

        @Override
        public void onItemSelect(Suggestion item) {
            if (!ClickUtils.isFastClick()) {
                MxSearchPageDialog.this.onSuggestionClick(item);
            }
        }

        @Override
        public void onItemRemove(Suggestion item) {
            MxSearchPageDialog.this.onItemRemove(item);
        }
    };

    private void submitSearch(String q) {
        // A query opens a URL only when the adapter is in SEARCH mode; otherwise the dialog just
        // closes. A non-empty query is saved to history as a HotWordItem titled with it.
        if (suggestionAdapter != null && suggestionAdapter.getMode() == SearchMode.SEARCH) {
            Logger.logInfo("TimeStamp", "1." + System.currentTimeMillis());
            MxBusProvider.getInstance().post(new OpenUrlEvent(q, OpenUrlEvent.isTabletPhoneNew()));

            if (!StringUtils.isEmpty(q)) {
                HotWordItem wordItem = new HotWordItem();
                wordItem.setTitle(q);
                saveHistoryItem(wordItem);
            }
            dialogView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    dismissOrFinish();
                }
            }, dismissDelay);
        } else {
            dismissOrFinish();
        }
    }

    private void showSuggestionList() {
        if (recyclerView != null) {
            recyclerView.setVisibility(View.VISIBLE);
            ShortcutManager.getInstance().addSearchPageShortcut(this.getContext(), false);
        }
    }

    private void hideSuggestionList() {
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }
    }

    private void prepareKeyboardShow() {
        showKeyboardTask = new Runnable() {

            @Override
            public void run() {
                // The task can run after the fragment has detached, so a null activity skips it.
                if (getActivity() != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                            Activity.INPUT_METHOD_SERVICE);
                    // SHOW_IMPLICIT makes this an implicit keyboard request rather than a forced
                    // one.
                    imm.showSoftInput(addressPanel.getEditText(), InputMethodManager.SHOW_IMPLICIT);
                }
            }
        };
    }

    private void dismissOrFinish() {
        Activity activity = getActivity();
        if (activity != null) {
            // Inside MxBrowserActivity only the dialog closes; any other host activity is finished
            // after the dismiss listener is cleared. With no activity attached nothing happens.
            if (activity instanceof MxBrowserActivity) {
                dismiss();
            } else {
                dismissListener = null;
                activity.finish();
            }
        }


    }
}
