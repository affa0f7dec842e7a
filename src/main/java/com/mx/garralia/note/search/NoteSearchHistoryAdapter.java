/*
 * Lists stored search keywords in a RecyclerView as plain text rows, with a title row at position
 * 0 and keyword i at position i + 1. Every row, the title included, reports clicks with its
 * adapter position, so listeners translate through getItem.
 */
package com.mx.garralia.note.search;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mx.garralia.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored search keywords, newest first, under a title row (position 0).
 */
public class NoteSearchHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int pos, View view);
    }

    private final Context context;
    private List<String> history = new ArrayList<String>();
    private OnItemClickListener listener;

    public NoteSearchHistoryAdapter(Context context) {
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setHistory(List<String> history) {
        this.history = history != null ? history : new ArrayList<String>();
        notifyDataSetChanged();
    }

    /** The keyword of an adapter position (1 is the newest). */
    public String getItem(int pos) {
        // Position 1 maps to index 0; position 0 is the title row and would ask for index -1, so
        // callers must handle it before calling here.
        return history.get(pos - 1);
    }

    @Override
    public int getItemCount() {
        // An empty history shows nothing, not even the title; otherwise there is one extra row for
        // the title, so 3 keywords give 4 rows.
        return history.isEmpty() ? 0 : history.size() + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(context);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.note_list_padding);
        view.setPadding(padding, padding, padding, padding);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        TextView view = (TextView) holder.itemView;
        view.setText(position == 0 ? context.getString(R.string.note_search_history_title) : getItem(position));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // getAdapterPosition is read at click time, so the position stays right after
                    // the list shifts; it can be RecyclerView.NO_POSITION while the row is being
                    // removed.
                    listener.onItemClick(holder.getAdapterPosition(), v);
                }
            }
        });
    }
}
