/*
 * Adapts a CardList to a RecyclerView of swipeable card rows, each showing an icon and a title
 * that is cut to fit and has the keyword highlighted. onCreateViewHolder inflates a row into a
 * CardViewHolder, and onBindViewHolder fills it from getCard. Binding also wires a ripple tap to
 * onCardSelected, the delete button to deleteCard, and the row's mask open and close events to the
 * OnCardActionListener. The inherited workHelper tracks swiped rows, and close and deleteCard use
 * it to shut them. The listener is called without a null check, so setListener has to run before
 * rows are tapped, swiped or deleted.
 */
package com.mx.garralia.pwdmaster.cardbase;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.intent.DisplayUtils;
import com.mx.garralia.intent.TextDecorator;
import com.mx.garralia.widget.RippleView;
import com.mx.garralia.widget.masklayout.MaskLayout;
import com.mx.garralia.widget.masklayout.MaskRecyclerAdapter;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class CardInfoRecyclerAdapter extends MaskRecyclerAdapter {

    private static final String LOGTAG = "CardInfoRecyclerAdapter";
    private OnCardActionListener listener;

    private Context context;
    /**
     * Starts out empty: the constructor gives it a fresh ArrayList. setCards later replaces the
     * whole list, but only with one whose items are non-null.
     */
    private CardList cards = new CardList();
    /**
     * Width in pixels that titles are cut to. It is computed on the first bind and then kept for
     * the adapter's lifetime.
     */
    private int contentWidth;
    private LayoutInflater inflater;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
        bindCardViewHolder((CardViewHolder)holder, index);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCardViewHolder(parent, viewType);
    }

    public CardInfoRecyclerAdapter(Context ctx) {
        this.cards.items = new ArrayList<>();
        this.context = ctx;
        inflater = LayoutInflater.from(context);
    }

    public void setListener(OnCardActionListener listener) {
        this.listener = listener;
    }

    public CardViewHolder createCardViewHolder(ViewGroup vg, int type) {
        Logger.logInfo(LOGTAG, "onCreateViewHolder");
        View v = inflater.inflate(R.layout.pwd_accountinfo_item, vg, false);
        CardViewHolder cardViewHolder = new CardViewHolder(v);

        return cardViewHolder;
    }

    public void bindCardViewHolder(final CardViewHolder holder, final int position) {
        final CardItem card = getCard(position);
        if (card != null) {
            // Worked once: a screen short side of 1080 px, an icon height of 144 px and padding of
            // 24 px give 1080 - 144 - 48 = 888 px. The holder's context is cast to Activity, so
            // the list must be inflated from an Activity context.
            if (contentWidth <= 0) {
                Activity ownerActivity = (Activity) holder.rippleContainer.getContext();
                int padding = (int) AppContext.getAppContext().getResources().getDimension(R.dimen.history_item_padding);
                int iconHeight = (int) AppContext.getAppContext().getResources().getDimension(R.dimen.password_account_info_item_height);
                Logger.logInfo(LOGTAG, ""+iconHeight);
                contentWidth = DisplayUtils.getScreenShortSide(ownerActivity) - iconHeight - padding * 2;
                Logger.logInfo(LOGTAG, ""+contentWidth);
            }

            holder.iconView.setBackgroundResource(CardIconProvider.getInstance().getIconResId(this.context, card.iconId));
            // Ellipsizes with the TextView's own Paint so the measurement matches how the text is
            // drawn, then highlights cards.keyword in the shortened text.
            holder.titleView.setText(TextDecorator.of(card.title).
                    ellipsize(holder.titleView.getPaint(), contentWidth).
                    highlight(cards.keyword, 0, 0).getResult());

            // Hands this row and its position to the inherited workHelper, the same helper that
            // close and deleteCard use to shut open rows.
            workHelper.bind(holder.itemView, position);

            //process delete button
            View.OnClickListener deleteListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.del_history_btn:
                            // The position is the one captured at bind time. It stays correct
                            // because deleteCard's range notification rebinds every later row with
                            // its new index.
                            deleteCard(position);
                            break;
                    }
                }
            };
            holder.deleteButton.setOnClickListener(deleteListener);

            //process item click
            holder.rippleContainer.setOnRippleCompleteListener(new RippleView.RippleCompleteListener() {
                @Override
                public void onComplete(RippleView rippleView) {
                    Logger.logInfo(LOGTAG, "" + holder.titleView.getText());
                    // The card is looked up again at tap time, so a stale position yields null
                    // rather than an exception.
                    listener.onCardSelected(getCard(position));

                }
            });

            //process swipe
            if (!holder.maskListenerAdded) {
            holder.maskListenerAdded = true;
            holder.swipeLayout.addMaskListener(new MaskLayout.MaskLayoutListener() {
                @Override
                public void onStartOpen(MaskLayout maskLayout) {

                }

                @Override
                public void onOpen(MaskLayout maskLayout) {
                    listener.onItemAttached(holder.swipeLayout);
                }

                @Override
                public void onStartClose(MaskLayout maskLayout) {

                }

                @Override
                public void onClose(MaskLayout maskLayout) {
                    listener.onItemDetached(holder.swipeLayout);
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

    /**
     * A null list, or one with null items, is ignored, but the view is still refreshed.
     */
    public void setCards(CardList history) {
        if (history != null && history.items != null) {
            this.cards = history;
        }
        notifyDataSetChanged();
    }

    @Override
    public boolean hasOpenItem() {
        List<Integer> openList = getOpenItems();
        // Only the first open entry is checked. A list such as [-1] counts as nothing open.
        if (openList != null && openList.size() > 0 && openList.get(0) >= 0) {
            return true;
        }
        return false;
    }

    @Override
    public void close() {
        if (hasOpenItem()) {
            workHelper.closeAllItems();
        }
    }

    /**
     * Removes the item, then marks the rows after it as changed so they rebind with shifted
     * positions. For example, deleting index 1 of 5 leaves 4 items and refreshes the range (1, 3).
     * All swiped rows are closed before the listener hears of the deletion.
     */
    private void deleteCard(int position) {
        CardItem card = cards.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, getItemCount() - position);
        //cancel swipe
        workHelper.closeAllItems();

        listener.onCardDeleted(card);
    }

    @Override
    public int getItemCount() {
        return !cards.isEmpty() ? cards.size() : 0;
    }

    @Override
    public int getSwipeViewId(int i) {
        return R.id.swipe;
    }

    /**
     * Returns null for any index outside 0..size-1; bindCardViewHolder skips rows whose card is
     * null.
     */
    public CardItem getCard(int index) {
        CardItem card = null;

        if (index >= 0 && index < cards.size()) {
            card = cards.get(index);
        }

        return card;
    }

    public final static class CardViewHolder extends RecyclerView.ViewHolder {
        private MaskLayout swipeLayout;
        private RippleView rippleContainer;
        private ImageButton deleteButton;
        private TextView titleView;
        private ImageView iconView;
        /**
         * Set once the mask listener is attached. It lives with the holder, so it survives
         * recycling.
         */
        private boolean maskListenerAdded;

        public CardViewHolder(View v) {
            super(v);
            swipeLayout = (MaskLayout) v.findViewById(R.id.swipe);
            rippleContainer = (RippleView) v.findViewById(R.id.pwd_account_info_container);
            deleteButton = (ImageButton) v.findViewById(R.id.del_history_btn);
            titleView = (TextView) v.findViewById(R.id.pwd_account_title);
            iconView = (ImageView) v.findViewById(R.id.pwd_account_icon);
        }
    }

    /**
     * Callbacks from the adapter: a row's mask opening or closing (given the swipe view), a tap,
     * and a deletion (given the removed card).
     */
    public interface OnCardActionListener<T extends CardItem> {
        void onItemAttached(View swipedView);

        void onCardSelected(T card);

        void onCardDeleted(T card);

        void onItemDetached(View swipedView);
    }
}
