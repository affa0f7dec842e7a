/*
 * Binds the search page's RecyclerView list, taking the row count, row types and items from a
 * SearchDataProvider for the current mode and query. Each row type has its own layout and its own
 * fields in SuggestionViewHolder: hot words, related suggestions, a list label, search-history
 * rows, visit-history rows, app rows, and a bottom row. When recommendation is enabled and the
 * mode is RECOMMEND, the bottom row is appended after the provider's rows and stretched to fill
 * the space down to the list's bottom edge. Setting a query switches the mode to SEARCH, and
 * returning to RECOMMEND drops the query. Bus events for the clear actions drop provider caches
 * and refresh the list. Opens, selections and removals go to an ItemActionListener.
 */
package com.mx.garralia.address;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.ImageLoader;
import com.mx.garralia.R;
import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.address.model.BitmapSuggestion;
import com.mx.garralia.address.model.Suggestion;
import com.mx.garralia.core.ForegroundActivityTracker;
import com.mx.garralia.quickdial.applications.AppInfo;
import com.mx.garralia.quickdial.applications.presentation.view.AppPlusActivity;
import com.mx.garralia.shortcut.ShortcutManager;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.widget.AdaptiveTextGroup;
import com.mx.garralia.widget.MxAlertDialog;
import com.mx.garralia.widget.RippleView;
import com.mx.garralia.widget.ToastManager;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.BitmapUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.worker.BackgroundExecutor;
import com.squareup.otto.Subscribe;

/**
 * setDataSource must be called before the adapter is attached, because counting, typing and
 * binding all read dataSource directly.
 */
public class SuggestionAdapter extends RecyclerView.Adapter<SuggestionAdapter.SuggestionViewHolder> {
    private static final String LOGTAG = "SearchSuggestionAdapter";
    /**
     * Ids 0 to 6 come from the provider's getItemType. TYPE_BOTTOM is assigned by getItemViewType
     * for the appended last row.
     */
    protected static final int TYPE_RECOMMEND_HOT_WORDS = 0;
    protected static final int TYPE_SEARCH_SUGGESTION_RESULTS = 1;
    protected static final int TYPE_LIST_LABEL = 2;
    protected static final int TYPE_SEARCH_HISTORY_NORMAL = 3;
    protected static final int TYPE_VISIT_HISTORY_NORMAL = 4;
    protected static final int TYPE_FOOTER = 5;
    protected static final int TYPE_APP_NORMAL = 6;
    protected static final int TYPE_BOTTOM = 7;

    private LayoutInflater inflater;
    private ItemActionListener listener;

    private String query;
    private MxSearchPageDialog.SearchMode mode;
    private ModeChangeListener modeListener;
    private boolean hasRecommend;

    /**
     * A change made through setHotWordState rebinds row 0, the hot-word row.
     */
    private int hotWordState = 1;
    private SearchDataProvider dataSource;

    /**
     * The mode that initMode restores when the adapter is built.
     */
    private static MxSearchPageDialog.SearchMode RECOMMEND_MODE_DEFAULT = MxSearchPageDialog.SearchMode.RECOMMEND;
    /**
     * Both are measured once, when the first holder is created, and are later read by the bottom
     * row's layout listener.
     */
    private int bottomY;
    private int itemHeight;
    private Context context;
    private boolean enabled = false;

    public SuggestionAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        initMode();
    }

    private void initMode() {
        mode = RECOMMEND_MODE_DEFAULT;
    }

    /**
     * Several types share a layout: related suggestions reuse the hot-word layout, and app rows
     * reuse the visit-history layout, whose checkbox only app rows show.
     */
    @Override
    public SuggestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Logger.logInfo(LOGTAG, "onCreateViewHolder");
        View itemView = null;
        switch (viewType) {
            case TYPE_RECOMMEND_HOT_WORDS:
            case TYPE_SEARCH_SUGGESTION_RESULTS:
                itemView = inflater.inflate(R.layout.address_list_recommend_hotword_layout, parent, false);
                break;
            case TYPE_LIST_LABEL:
                itemView = inflater.inflate(R.layout.address_list_label_layout, parent, false);
                break;
            case TYPE_SEARCH_HISTORY_NORMAL:
                itemView = inflater.inflate(R.layout.address_search_history_list_item,
                        parent, false);

                break;
            case TYPE_VISIT_HISTORY_NORMAL:
            case TYPE_APP_NORMAL:
                itemView = inflater.inflate(R.layout.address_visit_history_list_item,
                        parent, false);
                break;
            case TYPE_BOTTOM:
                itemView = inflater.inflate(R.layout.search_push_desktop_layout,
                        parent, false);
                break;
            default:
                break;
        }

        // 初始化数据
        if (bottomY == 0) {
            // The parent's inner bottom edge, in its parent's coordinates. If this is zero, for
            // example because the parent is not laid out yet, the measurement is repeated when the
            // next holder is created.
            bottomY = parent.getBottom() - parent.getPaddingBottom();
            Context context = parent.getContext();
            float pushBtnHeight = context.getResources().getDimension(R.dimen.shortcut_push_search_btn_height);
            // The push button height plus common_s on both sides; for example, a 40px button with
            // 8px spacing gives 56.
            itemHeight = (int) (pushBtnHeight + context.getResources().getDimension(R.dimen.common_s) * 2);
        }

        return new SuggestionViewHolder(itemView, viewType);
    }

    /**
     * Switches on the type the holder was created with rather than on the position, so only fields
     * found for that layout are touched.
     */
    @Override
    public void onBindViewHolder(final SuggestionViewHolder viewHolder, int position) {
        Logger.logInfo(LOGTAG, "onBindViewHolder:" + position + "- " + mode + "//// totalCount:" + getItemCount());
        int type = viewHolder.viewType;
        switch (type) {
            /**
             *  指示位置NO.0 固定展现  搜索推荐位
             */
            case TYPE_RECOMMEND_HOT_WORDS:
                // The row's contents and listeners are set only when the provider has recent hot
                // words.
                if (dataSource.hasRecent()) {
                    /** 设置描述 */
                    viewHolder.topLabel.setText(R.string.search_hotword_label_message);
                    viewHolder.hotWordRefresh.setVisibility(View.VISIBLE);
                    viewHolder.hotWordGroup.setLimitRows(3);
                    viewHolder.hotWordGroup.setColumns(2);
                    // On devices that are not phones, the hot-word text colour and size are
                    // overridden.
                    if (!AppConfig.getInstance().isPhone()) {
                        viewHolder.hotWordGroup.setTextColor(R.color.common_text_black_dark);
                        viewHolder.hotWordGroup.setTextSize(R.dimen.common_text_size_small);
                    }
                    viewHolder.hotWordGroup.setAlignMode(0);
                    viewHolder.hotWordGroup.setPaddingMode(2);
                    Logger.logInfo("AdaptiveTextGroup", "onGlobalLayout: position = " + position + "; state = " + mode);
                    viewHolder.hotWordGroup.setSource(dataSource.getRecent());
                    // Refresh only rebinds row 0, which loads getRecent into the group again;
                    // whether different words appear depends on the provider.
                    viewHolder.hotWordRefresh.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            notifyItemChanged(0);
                        }
                    });
                    // 设置点击响应
                    viewHolder.hotWordGroup.setOnItemClickListener(new AdaptiveTextGroup.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdaptiveTextGroup.TextItem text) {
                            StatsReporter.report("search_hot_word");
                            // Only HotWordItem entries reach the listener, and they are cast to
                            // Suggestion.
                            if (text != null && text instanceof HotWordItem) {
                                listener.onItemSelect((Suggestion) text);
                            }
                        }
                    });
                }
                break;
            /**
             *  指示位置NO.1 相关搜索 suggestion
             */
            case TYPE_SEARCH_SUGGESTION_RESULTS:
                // 如果有相关搜索内容
                if (dataSource.hasSuggestions(query)) {
                    // Related suggestions are limited to two rows with align mode 1, unlike the
                    // hot words' three rows of two columns with align mode 0, and the refresh
                    // control is hidden.
                    viewHolder.topLabel.setText(R.string.search_suggestion_label_message);
                    viewHolder.hotWordRefresh.setVisibility(View.GONE);
                    /** 设置列表为两行 */
                    viewHolder.hotWordGroup.setLimitRows(2);
                    viewHolder.hotWordGroup.setAlignMode(1);
                    viewHolder.hotWordGroup.setPaddingMode(2);
                    Logger.logInfo("AdaptiveTextGroup", "onGlobalLayout: position = " + position + "; state = " + mode);
                    viewHolder.hotWordGroup.setSource(dataSource.getSuggestions(query));
                    /** 设置点击响应 */
                    viewHolder.hotWordGroup.setOnItemClickListener(new AdaptiveTextGroup.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdaptiveTextGroup.TextItem text) {
                            StatsReporter.report("relative_search_word");
                            // Only BitmapSuggestion entries are forwarded; other items are
                            // ignored.
                            if (text != null && text instanceof BitmapSuggestion) {
                                listener.onItemSelect((BitmapSuggestion) text);
                            }
                        }
                    });
                }

                break;

            /**
             *  指示位置NO.2 条件展现  列表title
             */
            case TYPE_LIST_LABEL:
                // In RECOMMEND the label heads the search history and shows the clear action. In
                // SEARCH it heads related websites and hides the clear action.
                if (mode == MxSearchPageDialog.SearchMode.RECOMMEND) {
                    viewHolder.labelText.setText(R.string.note_search_history_title);
                    viewHolder.labelClear.setVisibility(View.VISIBLE);

                } else if (mode == MxSearchPageDialog.SearchMode.SEARCH) {
                    viewHolder.labelText.setText(R.string.search_related_websites_message);
                    viewHolder.labelClear.setVisibility(View.GONE);
                }

                break;

            case TYPE_SEARCH_HISTORY_NORMAL:
                Logger.logInfo(LOGTAG, "position:" + position + ";");
                Logger.logInfo(LOGTAG, "getCount:" + getItemCount() + ";");

                // 展现新数据
                final Suggestion suggestion = getItem(position);
                // getItem returns null at or beyond getItemCount; such a row keeps its earlier
                // text and listeners.
                if (suggestion != null) {
                    Logger.logInfo(LOGTAG, "" + suggestion.text);
                    CharSequence title = suggestion.text;
                    // The match is highlighted only while searching and only when both query and
                    // title are non-empty. For example, the title "Weather today" with the query
                    // "weather" colours characters 0 to 7.
                    if ((mode == MxSearchPageDialog.SearchMode.SEARCH) && !TextUtils.isEmpty(query)
                            && !TextUtils.isEmpty(title)) {
                        title = highlightMatch(title.toString(), query);
                    }

                    viewHolder.titleText.setText(title);
                    // 设置点击事件
                    viewHolder.itemRipple.setOnRippleCompleteListener(new RippleView.RippleCompleteListener() {
                        @Override
                        public void onComplete(RippleView view) {
                            listener.onItemOpen(suggestion);
                            StatsReporter.report("search_from_history");
                        }
                    });

                    // 删除事件
                    viewHolder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            StatsReporter.report("clear_single_search_history");
                            // The position is looked up before onItemRemove, while the item is
                            // still in the provider. Once no history is left, its label row
                            // goes as well.
                            int currentPosition = dataSource.getPosition(mode, null, suggestion);
                            // hasHistory is checked right after this call, so it sees the data as
                            // the listener left it.
                            listener.onItemRemove(suggestion);
                            // 检查是不是最后的元素
                            if (!dataSource.hasHistory(SearchDataProvider.KEY_RECENTLY_SUGGESTIN)) {
                                // The only entry was removed, so the label row before it goes
                                // too: two rows from currentPosition - 1.
                                notifyItemRangeRemoved(currentPosition - 1, 2);
                            } else {
                                // History remains, so only this row goes. For example, removing
                                // position 5 shifts the later rows up by one.
                                notifyItemRemoved(currentPosition);
                            }
                        }
                    });
                }

                break;

            /**
             * 指示位置NO.4 TYPE 历史记录列表
             */
            case TYPE_VISIT_HISTORY_NORMAL:
                // A null item still gets a tap handler, which passes null to onItemOpen.
                final Suggestion historySuggestion = getItem(position);
                Logger.logInfo(LOGTAG, "position = " + position);
                Logger.logInfo(LOGTAG, "result = " + (historySuggestion == null));
                if (historySuggestion != null) {
                    viewHolder.titleText.setText(historySuggestion.getText());
                    viewHolder.urlText.setText(historySuggestion.url);
                }

                // 设置点击事件
                viewHolder.itemRipple.setOnRippleCompleteListener(new RippleView.RippleCompleteListener() {
                    @Override
                    public void onComplete(RippleView view) {
                        listener.onItemOpen(historySuggestion);
                    }
                });

                break;

            /**
             * 指示位置NO.6 App suggestion item
             */
            case TYPE_APP_NORMAL:
                // The cast requires the provider to return an AppInfo for every TYPE_APP_NORMAL
                // position.
                final AppInfo app = (AppInfo) getItem(position);
                Logger.logInfo(LOGTAG, "position = " + position);
                Logger.logInfo(LOGTAG, "result = " + (app == null));
                if (app != null) {
                    viewHolder.titleText.setText(app.appName);
                    viewHolder.urlText.setText(app.url);
                    // The checkbox starts from the app's subscribed flag.
                    viewHolder.addCheck.setVisibility(View.VISIBLE);
                    viewHolder.addCheck.setChecked(app.subscribed);
                    viewHolder.addCheck.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // selected and checked are flipped, while subscribed is copied from
                            // the box, which the click has already toggled. The toast then reports
                            // whether the app was added or removed.
                            app.selected = !app.selected;
                            app.checked = !app.checked;
                            app.subscribed = viewHolder.addCheck.isChecked();

                            int appMessage = app.subscribed ? R.string.quick_dial_app_already_added
                                    : R.string.quick_dial_app_already_deleted;
                            ToastManager.getInstance().show(appMessage);
                            if (app.subscribed) {
                                StatsReporter.report("search_result_plus");
                            }
                        }
                    });
                    // The default icon is set first, so a recycled row does not show the previous
                    // app's icon while the new image loads.
                    viewHolder.flagIcon.setImageDrawable(viewHolder.flagIcon.getContext().getResources().getDrawable(R.drawable.search_app_default_icon));
                    ImageLoader.getInstance().displayImageWithOptions(app.iconUrl, app.cachePath, viewHolder.flagIcon, true, -1, -1);
                }

                // 设置点击事件
                viewHolder.itemRipple.setOnRippleCompleteListener(new RippleView.RippleCompleteListener() {
                    @Override
                    public void onComplete(RippleView view) {
                        // 关闭+号页面,如果是从快速拨号搜索页面点击搜索结果，点击时关掉+号页面
                        if (ForegroundActivityTracker.getInstance().getActivity() instanceof AppPlusActivity) {
                            ForegroundActivityTracker.getInstance().getActivity().finish();
                        }
                        listener.onItemOpen(app);
                    }
                });
                break;

            /**
             * 指示item的位置，保证item可以覆盖键盘空间
             */
            case TYPE_BOTTOM:
                // The layout listener is created once per holder and stored in it, so rebinding
                // the same holder does not add another listener.
                if (viewHolder.bottomLayoutListener == null) {
                viewHolder.bottomLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

                    // Limits resizing to layouts in which the row's top has moved. The value -1
                    // forces the first pass to run.
                    private int lastTop = -1;

                    @Override
                    public void onGlobalLayout() {
                        int top = viewHolder.itemView.getTop();
                        int position = viewHolder.getAdapterPosition();
                        Logger.logInfo(LOGTAG, "position = " + position + "; lastTop = " + lastTop + "; top = " + top);
                        if (top != lastTop) {
                            Logger.logInfo(LOGTAG, "调整item=" + position + "的高度");
                            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams();
                            int localItemHeight = 0;
                            // For example, with bottomY 1000 and itemHeight 56, a top of 960 gives
                            // a height of 56. A top of 600 gives 400, minus the status bar height
                            // on Android M and later.
                            if (top >= (bottomY - itemHeight)) {
                                // 如果视图底部仍然在bottomY之上，那么将item的高度设为itemHeight
                                localItemHeight = itemHeight;
                                Logger.logInfo(LOGTAG, "set item " + position + "`s height as " + itemHeight);
                            } else {
                                // 如果视图底部没显示在bottomY之上，那么显示区域之上的就不需要计算进来了
                                localItemHeight = bottomY - top;// 适配悬浮键盘高度
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    localItemHeight -= BitmapUtils.getStatusBarHeight(context);// 减去状态栏的高度
                                }
                                Logger.logInfo(LOGTAG, "set item " + position + "`s height as " + params.height);
                            }
                            // Results of zero or less and unchanged heights are skipped, so no
                            // extra layout is requested.
                            if (localItemHeight > 0 && localItemHeight != params.height) {
                                params.height = localItemHeight;
                                viewHolder.itemView.setLayoutParams(params);
                            }
                            lastTop = top;
                        }
                    }
                };
                viewHolder.itemView.getViewTreeObserver().addOnGlobalLayoutListener(viewHolder.bottomLayoutListener);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        // The bottom row is counted on top of the provider's count only when shouldShowRecommend
        // holds; for example, 6 provider rows give 7.
        int result = dataSource.getCount(mode, query);
        return shouldShowRecommend() ? result + 1 : result;
    }

    @Override
    public int getItemViewType(int position) {
        // In that case the last position is the bottom row. Every other position is typed by the
        // provider with the same mode and query that getItemCount used.
        return shouldShowRecommend() && position == getItemCount() - 1 ? TYPE_BOTTOM : dataSource
                .getItemType(mode, position, query);
    }

    /**
     * Ids are plain positions, so they shift when rows are inserted or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Positions at or past getItemCount return null without asking the provider.
     */
    public Suggestion getItem(int position) {
        return position < getItemCount() ? dataSource.getItem(mode, position, query) : null;
    }

    public void setItemActionListener(ItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * All provider data is loaded at once when the provider is assigned.
     */
    public void setDataSource(SearchDataProvider dataSource) {
        this.dataSource = dataSource;
        this.dataSource.loadAll();
    }

    /**
     * Nothing is refreshed here, so the bottom row appears or disappears at the next list update.
     */
    public void setHasRecommend(boolean hasRecommend) {
        this.hasRecommend = hasRecommend;
    }

    /**
     * An Otto subscriber, so it receives events only while registered on the bus. An action clears
     * the matching cache and rebinds the whole list. Without an action, the list refreshes only
     * when the event's query is empty or equals the current query, so results for an older query
     * are ignored.
     */
    @Subscribe
    public void onDataChanged(AddressEvents.DataChangedEvent evt) {
        if (!TextUtils.isEmpty(evt.action)) {
            if (AddressEvents.DataChangedEvent.ACTION_CLEAR_HISTORY.equals(evt.action)) {
                dataSource.clearCache(SuggestionType.SEARCH_HISTORY);
                // The history rows are gone, so the whole list is rebound.
                notifyDataSetChanged();
            } else if (AddressEvents.DataChangedEvent.ACTION_CLEAR_HOTWORDS.equals(evt.action)) {
                dataSource.clearCache(SuggestionType.HOT_WORD);
                notifyDataSetChanged();
            }
        } else {
            String changeQuery = evt.query;
            if (TextUtils.isEmpty(changeQuery) || changeQuery.equals(query)) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * If the mode is already SEARCH, setMode does nothing, so only the query changes and the list
     * is not refreshed here.
     */
    public void setQuery(String query) {
        synchronized (this) {
            this.query = query;
            setMode(MxSearchPageDialog.SearchMode.SEARCH);
        }
    }

    /**
     * Acts only on an actual change. It first tells modeListener, then drops the query when
     * returning to RECOMMEND, then rebinds every row.
     */
    public void setMode(MxSearchPageDialog.SearchMode mode) {
        if (mode != this.mode) {
            this.mode = mode;
            if (modeListener != null) {
                modeListener.onModeChanged();
            }
            if (mode == MxSearchPageDialog.SearchMode.RECOMMEND) {
                this.query = null;
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Both conditions are needed: recommendation must be enabled and the mode must be RECOMMEND.
     */
    public boolean shouldShowRecommend() {
        return hasRecommend && mode == MxSearchPageDialog.SearchMode.RECOMMEND;
    }

    public MxSearchPageDialog.SearchMode getMode() {
        return mode;
    }

    /**
     * Row 0 is rebound only when the value actually changes.
     */
    public void setHotWordState(int hotWordState) {
        if (this.hotWordState != hotWordState) {
            this.hotWordState = hotWordState;
            notifyItemChanged(0);
        }
    }

    /**
     * Called by setMode before the query is cleared and before the list is refreshed.
     */
    public interface ModeChangeListener {

        void onModeChanged();
    }

    /**
     * Only the fields for the holder's own view type are looked up; the rest stay null.
     */
    public static final class SuggestionViewHolder extends RecyclerView.ViewHolder {
        private TextView topLabel;
        private TextView labelText;
        private TextView labelClear;
        private AdaptiveTextGroup hotWordGroup;
        private View hotWordRefresh;
        private ImageView deleteIcon;
        private TextView titleText;
        private TextView urlText;
        private ImageView flagIcon;

        private RippleView itemRipple;
        private int viewType;
        private CheckBox addCheck;
        /**
         * Set only for TYPE_BOTTOM holders, on their first bind.
         */
        private ViewTreeObserver.OnGlobalLayoutListener bottomLayoutListener;

        public SuggestionViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;

            if (viewType == TYPE_RECOMMEND_HOT_WORDS || viewType == TYPE_SEARCH_SUGGESTION_RESULTS) {
                topLabel = (TextView) itemView.findViewById(R.id.top_label_tv);
                hotWordRefresh = itemView.findViewById(R.id.top_hotword_refresh_layout);
                hotWordGroup = (AdaptiveTextGroup) itemView.findViewById(R.id.top_hotword_group);
            } else if (viewType == TYPE_LIST_LABEL) {
                labelText = (TextView) itemView.findViewById(R.id.list_label_tv);
                labelClear = (TextView) itemView.findViewById(R.id.list_label_tv_clear);
                labelClear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showClearDialog(v.getContext());
                    }
                });
            } else if (viewType == TYPE_SEARCH_HISTORY_NORMAL) {
                // The root of these layouts must be a RippleView, because row taps are handled
                // through its ripple-complete callback.
                itemRipple = (RippleView) itemView;
                titleText = (TextView) itemView.findViewById(R.id.history_item_tv);
                deleteIcon = (ImageView) itemView.findViewById(R.id.history_delete_iv);
            } else if (viewType == TYPE_VISIT_HISTORY_NORMAL || viewType == TYPE_APP_NORMAL) {
                itemRipple = (RippleView) itemView;
                titleText = (TextView) itemView.findViewById(R.id.history_title_tv);
                urlText = (TextView) itemView.findViewById(R.id.history_url_tv);
                flagIcon = (ImageView) itemView.findViewById(R.id.history_flag_iv);
                addCheck = (CheckBox) itemView.findViewById(R.id.app_add_cb);
            } else if (viewType == TYPE_BOTTOM) {
                // The push button adds a shortcut to the search page.
                View push = itemView.findViewById(R.id.push_btn);
                push.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShortcutManager.getInstance().addSearchPageShortcut(v.getContext(), true);
                    }
                });
            }
        }

        /**
         * Confirming clears the history on a background thread, then posts ACTION_CLEAR_HISTORY on
         * the bus. onDataChanged reacts to that event by dropping the history cache and rebinding
         * the list.
         */
        private void showClearDialog(Context context) {
            TextView clearTitle = new TextView(context);
            clearTitle.setText(R.string.search_clear_history_dialog_title);
            clearTitle.setGravity(Gravity.CENTER);
            clearTitle.setTextColor(SkinLoader.getInstance().getColor(R.color.common_text_black_dark));
            clearTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppContext.getDimensionPixelSize(R.dimen.common_text_size_normal));
            clearTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    AppContext.getDimensionPixelSize(R.dimen.dialog_reset_defalut_setting_height)));
            // The dialog is owned by whichever activity the tracker reports as being in the
            // foreground.
            new MxAlertDialog.Builder(context).setOwnerActivity(ForegroundActivityTracker.getInstance().getActivity())
                    .setCancelable(true)
                    .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            StatsReporter.report("clear_all_search_history");
                            BackgroundExecutor.getInstance().execute(new Runnable() {
                                @Override
                                public void run() {
                                    SearchHistoryManager.getInstance().clearHistory();
                                    // The event, toast and dismissal are posted back to the main
                                    // thread, because the event leads to adapter notifications and
                                    // UI changes.
                                    AppContext.getMainHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            AddressEvents.DataChangedEvent event = new AddressEvents.DataChangedEvent();
                                            event.action = AddressEvents.DataChangedEvent.ACTION_CLEAR_HISTORY;
                                            MxBusProvider.getInstance().post(event);
                                            ToastManager.getInstance().show(R.string.search_clear_history_message);
                                            dialog.dismiss();
                                        }
                                    });
                                }
                            });
                        }
                    })
                    .setTitle(R.string.search_clear_history_dialog_title)
                    .create().show();
        }
    }

    public interface ItemActionListener {
        void onItemOpen(Suggestion suggestion);

        void onItemSelect(Suggestion suggestion);

        void onItemRemove(Suggestion suggestion);

    }

    /**
     * Marks only the first occurrence of key, ignoring case, with blue text and a pressed-style
     * background. If there is no match, the text is returned unstyled. For example, content "Open
     * Maps" with key "map" gives start 5 and end 8.
     */
    private CharSequence highlightMatch(String content, String key) {
        SpannableString result = new SpannableString(content);
        int start = content.toLowerCase().indexOf(key.toLowerCase());
        int end = start + key.length();
        Logger.logInfo(LOGTAG, start + ":" + end + ":" + content.length());
        Logger.logInfo(LOGTAG, "" + content);
        if (start >= 0) {
            result.setSpan(new ForegroundColorSpan(SkinLoader.getInstance().getColor(R.color.common_text_blue)),
                    start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            result.setSpan(new BackgroundColorSpan(SkinLoader.getInstance().getColor(R.color.common_selector_btn_text_pressed)),
                    start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }
}
