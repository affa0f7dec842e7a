/*
 * Shows browsing history in a RecyclerView of swipeable rows and, when no search keyword is set,
 * splits the rows under date header rows. setHistoryData builds the row list: without a keyword it
 * copies the items and inserts a synthetic label item (time only, empty url and title) before each
 * new day; with a keyword it uses the given data as is. getItemViewType recognises labels by their
 * empty url and title, and inflateViewHolder and bindViewHolder pick the layout and the bindings
 * from that type. Row taps, swipes and button clicks go to the HistoryItemListener, which must be
 * set before any row is clicked because every callback calls it without a null check.
 */
package com.mx.garralia.history;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.history.HistoryDatabase.HistoryItem;
import com.mx.garralia.intent.DisplayUtils;
import com.mx.garralia.intent.TextDecorator;
import com.mx.garralia.widget.RippleView;
import com.mx.garralia.widget.masklayout.MaskLayout;
import com.mx.garralia.widget.masklayout.MaskRecyclerAdapter;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.DateUtils;
import com.mx.brisarex.utils.Logger;

import java.util.ArrayList;

public final class HistoryAdapter extends MaskRecyclerAdapter {
    private static final String LOGTAG = HistoryAdapter.class.getSimpleName();

    /**
     * View type for an ordinary history row; TYPE_LABEL is for a date header row.
     */
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_LABEL = 2;

    /**
     * Width available for title and url text; 0 means not yet measured, and it is computed once,
     * on the first item bind.
     */
    private int textWidth;

    /**
     * Rows on screen, including synthetic label rows; a non-empty keyword turns on highlighting
     * and turns off date grouping.
     */
    private HistoryData data = new HistoryData();

    private HistoryItemListener listener;

    public interface HistoryItemListener<T> {
        void onDelete(T item);

        void onSearchSelected(T item);

        void onAddCollect(T item);

        void onLabelClicked(View expandView);

        void onSwipeOpened(View expandView);

        void onSwipeClosed(View expandView);
    }

    public HistoryAdapter() {
        data.items = new ArrayList<>();
    }

    public void setHistoryItemListener(HistoryItemListener listener) {
        this.listener = listener;
    }

    /**
     * Chooses the layout from the view type; the holder then looks up only the views that layout
     * has.
     */
    public HistoryViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        Logger.logInfo(LOGTAG, "onCreateViewHolder");
        LayoutInflater inflater = LayoutInflater.from(parent
                .getContext());
        View v = null;
        if (viewType == TYPE_LABEL) {
            v = inflater.inflate(R.layout.history_item_label_layout, parent,
                    false);
        } else if (viewType == TYPE_ITEM) {
            v = inflater.inflate(R.layout.history_item, parent, false);
        }
        return new HistoryViewHolder(v, viewType);
    }


    public void bindViewHolder(final HistoryViewHolder holder, final int position) {
        HistoryItem item = getHistoryItem(position);
		/*
		 * Type is Label
		 * */
        if (holder.viewType == TYPE_LABEL) {
            // A label row shows the calendar date of the item it was built from.
            holder.labelView.setText(DateUtils.format(AppContext.getString(R.string.date_pattern_ymd), item.getDate()));
            holder.labelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onLabelClicked(holder.labelView);
                }
            });
        } else if (holder.viewType == TYPE_ITEM) {
			/*
			 * Type is Item
			 * */
            Logger.logInfo(LOGTAG, "position : " + position);
            // Text width = screen short side minus the width of a sample time string minus padding
            // on both sides, e.g. 1080 - 100 - 2*24 = 932 px.
            if (textWidth <= 0) {
                Activity activity = (Activity) holder.infoContainer.getContext();
                float timeWidth = holder.timeView.getPaint().measureText("88:88");
                int padding = AppContext.getAppContext().getResources().getDimensionPixelSize(R.dimen.history_item_padding);
                textWidth = DisplayUtils.getScreenShortSide(activity) - (int) timeWidth - padding * 2;
            }
            // The title is first cut with dots to fit textWidth, then any keyword matches are
            // highlighted in the shortened text.
            holder.titleView.setText(TextDecorator.of(item.title).ellipsizeWithDots(holder.titleView.getPaint(), textWidth).highlight(data.keyword, 0, 0).getResult());
            holder.urlView.setText(TextDecorator.of(item.url).ellipsizeWithDots(holder.urlView.getPaint(), textWidth).highlight(data.keyword, 0, 0).getResult());
            String date = "";
            // Search results carry no date labels, so the month and day go on their own line above
            // the time.
            if (!TextUtils.isEmpty(data.keyword)) {
                date += DateUtils.format("MM-dd", item.time) + '\n';
            }
            date += DateUtils.format(AppContext.getString(R.string.date_pattern_hour_second), item.time);
            holder.timeView.setText(date);
            // Passes the row view and its position to HistoryItemTracker, which removeItem resets
            // after each deletion.
            HistoryItemTracker.track(holder.itemView, position);
            // One listener serves both buttons, switching on the view id; it keeps the position
            // from this bind, so removeItem must rebind the later rows for their stored positions
            // to stay right.
            View.OnClickListener buttonClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.add_collect_btn:
                            listener.onAddCollect(getHistoryItem(position));
                            close();
                            StatsReporter.report("history_addcollect");
                            break;
                        case R.id.del_history_btn:
                            removeItem(position);
                            StatsReporter.report("history_delete");
                            break;
                    }
                }
            };
            holder.addCollectButton.setOnClickListener(buttonClickListener);
            holder.deleteButton.setOnClickListener(buttonClickListener);
            //搜索条目
            holder.infoContainer.setOnRippleCompleteListener(new RippleView.RippleCompleteListener() {
                @Override
                public void onComplete(RippleView rippleView) {
                    Logger.logInfo(LOGTAG, holder.titleView.getText()+"");
                    listener.onSearchSelected(getHistoryItem(position));
                    StatsReporter.report("history_search_select");
                }
            });
            // A recycled holder is bound many times; the flag registers the mask listener only
            // once, and that listener refers only to the holder, so it stays valid for whatever
            // row the holder shows later.
            if (!holder.maskListenerAdded) {
            holder.maskListenerAdded = true;
            holder.swipeLayout.addMaskListener(new MaskLayout.MaskLayoutListener() {
                @Override
                public void onStartOpen(MaskLayout maskLayout) {

                }

                @Override
                public void onOpen(MaskLayout maskLayout) {
                    listener.onSwipeOpened(holder.swipeLayout);
                }

                @Override
                public void onStartClose(MaskLayout maskLayout) {

                }

                @Override
                public void onClose(MaskLayout maskLayout) {
                    listener.onSwipeClosed(holder.swipeLayout);
                }

                @Override
                public void onUpdate(MaskLayout maskLayout, int i, int i1) {
                }

                @Override
                public void onHandRelease(MaskLayout maskLayout, float v, float v1) {

                }

            });
            }
        }
    }

    @Override
    public int getItemCount() {
        // Returns 0 for an empty list, otherwise the number of rows, labels included.
        int count = 0;
        if (!data.isEmpty()) {
            count = data.size();
            Logger.logInfo(LOGTAG, "count : " + count);
        } else {
            Logger.logInfo(LOGTAG, "count : " + count);
        }
        return count;
    }


    @Override
    public int getItemViewType(int position) {
        // A row with no url and no title is a label; an out-of-range position gives null and is
        // treated as an ordinary item.
        HistoryItem item = getHistoryItem(position);
        if (item != null && TextUtils.isEmpty(item.url) && TextUtils.isEmpty(item.title)) {
            return TYPE_LABEL;
        }
        return TYPE_ITEM;
    }

    /**
     * Null data, or data with null items, leaves the current rows unchanged, but the list is still
     * told to redraw.
     */
    public void setHistoryData(HistoryData data) {
        if (data != null && data.items != null) {
            if (TextUtils.isEmpty(data.keyword)) {
                this.data.clear();
                this.data.keyword = data.keyword;
                for (int i = 0; i < data.size(); i++) {
                    HistoryItem item = data.get(i);
                    // A label goes before the first item and before each item whose date is
                    // earlier than the one above it, which assumes newest-first order; e.g. dates
                    // D, D, D-1 give [label D, a, b, label D-1, c].
                    boolean addLabel = (i == 0);
                    if (!addLabel) {
                        HistoryItem previous = data.get(i - 1);
                        addLabel = item.getDate() < previous.getDate();
                    }
                    if (addLabel) {
                        // The label copies only the item's time, so its url and title stay empty,
                        // which is what getItemViewType checks for.
                        HistoryItem labelItem = new HistoryItem();
                        labelItem.time = item.time;
                        this.data.add(labelItem);
                    }
                    this.data.add(item);
                }
            } else {
                // With a keyword no labels are added, and the caller's object itself becomes the
                // adapter's list.
                this.data = data;
            }
        }
        notifyDataSetChanged();
    }

    public boolean isDataEmpty() {
        return data.isEmpty();
    }

    /**
     * Removes one row, and its date label too when that label is left with no items under it. E.g.
     * with [L1, a, L2, b], deleting a at 1 leaves [L1, L2, b]; row 0 is a label and row 1 is a
     * label, so L1 is also removed and rebinding starts from 0.
     */
    private void removeItem(int position) {
        HistoryItem item = data.remove(position);
        notifyItemRemoved(position);
        if (TextUtils.isEmpty(data.keyword) && TextUtils.isEmpty(data.get(position - 1).url)
                && (position == getItemCount() || TextUtils.isEmpty(data.get(position).url))) {
            data.remove(position - 1);
            notifyItemRemoved(position - 1);
            position = position - 1;
        }
        // Rebinds every row from the removal point to the end so that the positions stored in
        // their click listeners match their new places.
        notifyItemRangeChanged(position, getItemCount() - position);
        HistoryItemTracker.reset();
        // The listener is told last, after the list and the view are already updated.
        listener.onDelete(item);
    }

    public HistoryItem getHistoryItem(int position) {
        // Returns null for any position outside the list instead of throwing.
        return position >= 0 && position < data.size() ? data.get(position) : null;
    }

    @Override
    public int getSwipeViewId(int position) {
        // Every row uses the same view id as its swipe area.
        return R.id.swipe;
    }

    /**
     * Only the fields for its own view type are filled; the others stay null.
     */
    public static final class HistoryViewHolder extends RecyclerView.ViewHolder {
        private int viewType;
        private TextView labelView;
        private MaskLayout swipeLayout;
        /**
         * Set once the holder's mask listener has been registered, so rebinding does not register
         * another.
         */
        private boolean maskListenerAdded;
        private RippleView infoContainer;
        private ImageButton addCollectButton;
        private ImageButton deleteButton;
        private TextView titleView;
        private TextView urlView;
        private TextView timeView;

        public HistoryViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;
            if (viewType == TYPE_LABEL) {
                labelView = (TextView) itemView.findViewById(R.id.history_label_text);
            } else if (viewType == TYPE_ITEM) {
                swipeLayout = (MaskLayout) itemView.findViewById(R.id.swipe);
                infoContainer = (RippleView) itemView.findViewById(R.id.history_info_container);
                addCollectButton = (ImageButton) itemView.findViewById(R.id.add_collect_btn);
                deleteButton = (ImageButton) itemView.findViewById(R.id.del_history_btn);
                titleView = (TextView) itemView.findViewById(R.id.history_title);
                urlView = (TextView) itemView.findViewById(R.id.history_url);
                timeView = (TextView) itemView.findViewById(R.id.history_time);
            }

        }

    }

    /**
     * Both RecyclerView callbacks pass on to the typed inflate and bind methods.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindViewHolder((HistoryViewHolder) viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateViewHolder(viewGroup, viewType);
    }
}
