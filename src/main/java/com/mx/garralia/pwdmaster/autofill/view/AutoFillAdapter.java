/*
 * Backs the saved-password list. loadData fills a private copy of the rows from AutoFillSearcher
 * for the current keyword, and refresh redraws, so the order is setKeyword, loadData, refresh.
 * activeItem is state shared by the adapter and its holders: a long press sets it and shows that
 * row's delete button, a tap while it is set only dismisses it, and reset clears it. Touch down
 * and up are reported to the listener for the press mask, while clicks open or delete through the
 * listener by adapter position.
 */
package com.mx.garralia.pwdmaster.autofill.view;

import android.annotation.SuppressLint;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.pwdmaster.autofill.AutoFillEntry;
import com.mx.garralia.pwdmaster.autofill.data.AutoFillSearcher;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the saved website passwords: title and username. A long press makes a row active and
 * shows its delete button; tapping a row opens it.
 */
public class AutoFillAdapter extends RecyclerView.Adapter<AutoFillAdapter.ViewHolder> {

    /** What the list page does with the rows. */
    public interface AdapterListener {
        /**
         * pos comes from getAdapterPosition at click time and can be RecyclerView.NO_POSITION
         * (-1), for which getItem returns null.
         */
        void onItemClick(int pos);

        void onItemDelete(int pos);

        /**
         * Sent on ACTION_DOWN of any row.
         */
        void onMaskPressed(View v);

        /**
         * Sent on ACTION_UP or ACTION_CANCEL, so a press cut short still releases.
         */
        void onMaskReleased(View v);
    }

    /**
     * Replaced in setItems, never shared with callers; the synchronized accessors guard it.
     */
    private List<AutoFillEntry> items = new ArrayList<>();
    /**
     * Never null; an empty keyword makes loadData list every row.
     */
    private String keyword = "";
    private AdapterListener listener;
    /** The row showing its delete button, or null. */
    public ViewHolder activeItem;

    public void setListener(AdapterListener listener) {
        this.listener = listener;
    }

    /** Reloads the rows for the current keyword (all rows for an empty one). */
    public void loadData() {
        // Queries the database on the calling thread and does not notify the view; call refresh
        // afterwards.
        setItems(AutoFillSearcher.getInstance().search(keyword));
    }

    public synchronized void setItems(List<AutoFillEntry> list) {
        // Copies the list, so later changes to the caller's list do not reach the adapter; null
        // gives an empty list.
        items = list == null ? new ArrayList<AutoFillEntry>() : new ArrayList<>(list);
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword == null ? "" : keyword;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public synchronized AutoFillEntry getItem(int position) {
        // Out-of-range positions, such as -1, give null instead of throwing.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public synchronized void removeItem(AutoFillEntry entry) {
        // AutoFillEntry does not override equals, so only the very instance held in the list is
        // removed. The view is not notified.
        items.remove(entry);
    }

    /** Forgets the holder when it was the active row. */
    public void removeHolder(ViewHolder holder) {
        // Only the holder that is currently active is cleared; any other holder leaves the active
        // row as it is.
        if (holder != null && holder == activeItem) {
            activeItem = null;
        }
    }

    public boolean hasActiveItem() {
        return activeItem != null;
    }

    /** Hides the delete button of the active row. */
    public void resetItemStates() {
        if (activeItem != null) {
            // reset also sets activeItem back to null.
            activeItem.reset();
        }
    }

    @Override
    public synchronized int getItemCount() {
        return items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.pwd_autofill_item, parent, false);
        return new ViewHolder(v);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        AutoFillEntry entry = getItem(position);
        if (entry == null) {
            return;
        }
        // The title falls back to the host when it is empty.
        holder.titleView.setText(TextUtils.isEmpty(entry.title) ? entry.host : entry.title);
        holder.usernameView.setText(entry.username);
        // Holders are reused, so visibility is set on every bind from activeItem rather than left
        // from an earlier row.
        holder.deleteView.setVisibility(holder == activeItem ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While any row shows its delete button, a tap only hides it and does not open the
                // row.
                if (hasActiveItem()) {
                    resetItemStates();
                } else if (listener != null) {
                    listener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // At most one row is active: the previous one is reset before this holder takes
                // its place.
                resetItemStates();
                activeItem = holder;
                holder.deleteView.setVisibility(View.VISIBLE);
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
        holder.itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (listener != null) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        listener.onMaskPressed(v);
                    } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                            || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                        listener.onMaskReleased(v);
                    }
                }
                // Returning false lets the click and long-click listeners still receive the
                // gesture.
                return false;
            }
        });
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Reads the position when tapped, because the bind-time position can be stale
                    // after removals.
                    listener.onItemDelete(holder.getAdapterPosition());
                }
            }
        });
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView usernameView;
        final View deleteView;

        ViewHolder(View v) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.pwd_autofill_title);
            usernameView = (TextView) v.findViewById(R.id.pwd_autofill_username);
            deleteView = v.findViewById(R.id.del_history_btn);
        }

        /** Hides the delete button. */
        public void reset() {
            deleteView.setVisibility(View.GONE);
            // The active row is cleared only when it is this holder.
            if (activeItem == this) {
                activeItem = null;
            }
        }
    }
}
