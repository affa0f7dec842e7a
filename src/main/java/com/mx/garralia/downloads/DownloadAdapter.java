/*
 * Shows a cursor of downloads as a RecyclerView list, with one extra footer row after the cursor
 * rows. Item counts come from the cursor, treating a missing or closed cursor as empty. One
 * selected position decides which row shows its action buttons. While attached, the adapter
 * listens to DownloadManager. Each change triggers a background reload, and a second flag merges
 * changes that arrive during a load. The fresh cursor is swapped in on the main thread, and the
 * size listener hears when the item count changes.
 */
package com.mx.garralia.downloads;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mx.garralia.R;

/**
 * The rows of the downloads table, in cursor order, and after them one "remove all" row. A long
 * press selects a row and shows its remove and redownload buttons. Clicks are reported with the
 * row view and the id of the clicked part (downloadItem, removeDownloadView, redownloadView,
 * downloadRemovalAll). The list follows DownloadManager: on every change the cursor is loaded
 * again.
 */
public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.ViewHolder>
        implements DownloadManager.DownloadChangeListener {
    /**
     * TYPE_REMOVE_ALL marks only the trailing footer row; every cursor row is TYPE_ITEM.
     */
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_REMOVE_ALL = 2;

    public interface DataSetSizeListener {
        void onDataSetSizeChanged(int newSize);
    }

    public interface ItemClickListener {
        void onItemClick(View v, int itemId);
    }

    private Cursor cursor;
    private DataSetSizeListener dataSetSizeListener;
    private ItemClickListener itemClickListener;
    /**
     * Adapter position of the one row showing its actions, or -1 when none is selected.
     */
    private int selectedPosition = -1;
    /**
     * True while a background load is running; reloadAgain records that another change arrived
     * meanwhile.
     */
    private boolean reloading;
    private boolean reloadAgain;

    public DownloadAdapter(Cursor cursor) {
        this.cursor = cursor;
    }

    public void setDataSetSizeListener(DataSetSizeListener listener) {
        dataSetSizeListener = listener;
    }

    public void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Uses the new cursor and closes the old one; null only closes.
     */
    public void swapCursor(Cursor newCursor) {
        // Swapping in the cursor already held does nothing, since closing the old one would close
        // the cursor in use.
        if (newCursor == cursor) {
            return;
        }
        Cursor old = cursor;
        cursor = newCursor;
        if (old != null && !old.isClosed()) {
            old.close();
        }
        // A selection past the new rows is dropped: with position 4 selected and a 3-row cursor,
        // it resets to -1.
        if (selectedPosition >= rowCount()) {
            selectedPosition = -1;
        }
        // A null cursor only releases the old one; no change is announced to the RecyclerView.
        if (newCursor != null) {
            notifyDataSetChanged();
        }
    }

    public boolean isSelectionMode() {
        return selectedPosition >= 0;
    }

    /**
     * Only the previously selected row is redrawn, which hides its buttons.
     */
    public void clearSelection() {
        if (selectedPosition >= 0) {
            int old = selectedPosition;
            selectedPosition = -1;
            notifyItemChanged(old);
        }
    }

    private int rowCount() {
        // A closed cursor counts as empty so that counting never reads it.
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    @Override
    public int getItemCount() {
        int rows = rowCount();
        // The footer appears only with at least one row: 0 rows give 0 items, and 3 rows give 4
        // items with the footer at position 3.
        return rows == 0 ? 0 : rows + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The position equal to the row count is the footer.
        return position < rowCount() ? TYPE_ITEM : TYPE_REMOVE_ALL;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Registered only while attached; detaching unregisters, so an adapter off screen stops
        // reloading.
        DownloadManager.getInstance().addListener(this);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        DownloadManager.getInstance().removeListener(this);
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * A row changed: the cursor is loaded again off the main thread and swapped in.
     */
    @Override
    public void onDownloadChanged(int id) {
        // A change during a running load only sets the flag. The callback then starts one more
        // load, so a burst of changes costs at most two loads.
        if (reloading) {
            // reloaded once more when the running load is in
            reloadAgain = true;
            return;
        }
        reloading = true;
        reloadAgain = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Cursor fresh = DownloadManager.getInstance().loadCursor();
                // Counting runs the query here on the background thread, so the main-thread swap
                // does not pay for it.
                fresh.getCount();
                new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before the swap so that the call below starts a new load instead
                        // of only setting the flag again.
                        reloading = false;
                        // Captured before the swap; going from 3 rows (4 items) to none reports 0.
                        int before = getItemCount();
                        swapCursor(fresh);
                        if (before != getItemCount() && dataSetSizeListener != null) {
                            dataSetSizeListener.onDataSetSizeChanged(getItemCount());
                        }
                        if (reloadAgain) {
                            // The id is not read, so -1 only restarts loading.
                            onDownloadChanged(-1);
                        }
                    }
                });
            }
        }, "download-reload").start();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_REMOVE_ALL) {
            return new ViewHolder(inflater.inflate(R.layout.download_removal_all_item, parent, false), viewType);
        }
        return new ViewHolder(inflater.inflate(R.layout.download_item, parent, false), viewType);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        if (holder.viewType == TYPE_REMOVE_ALL) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    report(holder.itemView, R.id.downloadRemovalAll);
                }
            });
            return;
        }
        // Valid because footer positions returned above, leaving position below the row count.
        cursor.moveToPosition(position);
        String title = cursor.getString(cursor.getColumnIndex("title"));
        int status = cursor.getInt(cursor.getColumnIndex("status"));
        long total = cursor.getLong(cursor.getColumnIndex("total_bytes"));
        long current = cursor.getLong(cursor.getColumnIndex("current_bytes"));

        holder.titleView.setText(title);
        holder.statusView.setText(describe(holder.itemView, status, current, total));
        if (DownloadStatus.isSuccess(status)) {
            holder.progressBar.setVisibility(View.GONE);
        } else {
            holder.progressBar.setVisibility(View.VISIBLE);
            // Indeterminate only while running with an unknown size. Otherwise percent comes from
            // bytes, in long to avoid overflow: 512 of 2048 gives 25.
            holder.progressBar.setIndeterminate(total <= 0 && DownloadStatus.isRunning(status));
            holder.progressBar.setMax(100);
            holder.progressBar.setProgress(total > 0 ? (int) (current * 100 / total) : 0);
        }
        // Bound rows show buttons only at the selected position, so redrawing a row is enough to
        // hide or show them.
        holder.actionsView.setVisibility(position == selectedPosition ? View.VISIBLE : View.GONE);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                report(holder.itemView, R.id.downloadItem);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int old = selectedPosition;
                // The holder's current position is read at press time, because rows may have moved
                // since binding.
                selectedPosition = holder.getAdapterPosition();
                // The old row is redrawn to hide its buttons, then the new one to show them.
                if (old >= 0) {
                    notifyItemChanged(old);
                }
                notifyItemChanged(selectedPosition);
                // Returning true consumes the long press, so the plain click does not also fire.
                return true;
            }
        });
        holder.removeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                report(holder.itemView, R.id.removeDownloadView);
            }
        });
        holder.redownloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                report(holder.itemView, R.id.redownloadView);
            }
        });
    }

    /**
     * Clicks are dropped while no listener is set.
     */
    private void report(View row, int itemId) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(row, itemId);
        }
    }

    private static String describe(View view, int status, long current, long total) {
        android.content.Context context = view.getContext();
        // Reads like "current / total", leaving out the total part when the size is unknown.
        String progress = Formatter.formatFileSize(context, current)
                + (total > 0 ? " / " + Formatter.formatFileSize(context, total) : "");
        // Checks go in order: success, failure, paused, waiting. Any other status is shown as
        // running.
        if (DownloadStatus.isSuccess(status)) {
            // A finished download shows only its byte count.
            return context.getString(R.string.download_status_done, Formatter.formatFileSize(context, current));
        } else if (DownloadStatus.isFailed(status)) {
            return context.getString(R.string.download_status_failed);
        } else if (DownloadStatus.isPaused(status)) {
            return context.getString(R.string.download_status_paused, progress);
        } else if (DownloadStatus.isWaiting(status)) {
            return context.getString(R.string.download_status_waiting);
        }
        return context.getString(R.string.download_status_running, progress);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final int viewType;
        TextView titleView;
        TextView statusView;
        ProgressBar progressBar;
        View actionsView;
        View removeView;
        View redownloadView;

        ViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;
            // Only item holders look up child views; the footer holder's fields stay null and are
            // never read.
            if (viewType == TYPE_ITEM) {
                titleView = (TextView) itemView.findViewById(R.id.downloadTitle);
                statusView = (TextView) itemView.findViewById(R.id.downloadStatus);
                progressBar = (ProgressBar) itemView.findViewById(R.id.downloadProgress);
                actionsView = itemView.findViewById(R.id.downloadActions);
                removeView = itemView.findViewById(R.id.removeDownloadView);
                redownloadView = itemView.findViewById(R.id.redownloadView);
            }
        }
    }
}
