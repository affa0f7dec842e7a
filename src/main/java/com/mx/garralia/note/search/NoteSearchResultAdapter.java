/*
 * Shows note search hits in a RecyclerView by extending the shared note list adapter, with one
 * extra header row on top. Position 0 is always the header and position p > 0 is the note at index
 * p − 1, which getNote, getItemCount and the bind methods all rely on. Folder rows show their
 * child count, and note rows show their date and either a url or a summary with a thumbnail. Each
 * row's menu buttons switch between trash actions and the usual favorite, edit and delete
 * according to the note's parent id.
 */
package com.mx.garralia.note.search;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.note.NoteBaseListAdapter;
import com.mx.garralia.note.note.NoteHolder;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.brisarex.utils.DateUtils;

import java.util.List;

/**
 * Search hits under a header row ("n notes for ..."). Adapter positions count the header, so a
 * note's position is its list index + 1.
 */
public class NoteSearchResultAdapter extends NoteBaseListAdapter {
    /**
     * 2 keeps the header apart from the 0 folder and 1 note types that NoteHolder handles.
     */
    private static final int TYPE_HEADER = 2;
    private String headerText;

    public NoteSearchResultAdapter(Context context) {
        super(context);
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
        // Rebinds only the header row; the hits are untouched.
        notifyItemChanged(0);
    }

    /** Rebinds every row (favorite and trash state may have changed elsewhere). */
    public void refresh() {
        notifyDataSetChanged();
    }

    public void removeNote(Note note) {
        // Changes only the list; rows do not redraw until a notify call such as refresh.
        notes.remove(note);
    }

    /** Replaces the row of the note with this copy; false when the note is not listed. */
    public boolean updateNote(Note note) {
        // Matches by Note.equals; the row is replaced in the list without a notify.
        int index = notes.indexOf(note);
        if (index < 0) {
            return false;
        }
        notes.set(index, note);
        return true;
    }

    @Override
    public Note getNote(int position) {
        return notes.get(position - 1);
    }

    @Override
    public int getItemCount() {
        // The header row is counted even with no hits, so the list is never empty; the header is
        // hidden instead when its text is empty.
        return notes.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEADER : super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            TextView header = new TextView(context);
            int padding = context.getResources().getDimensionPixelSize(R.dimen.note_list_padding);
            header.setPadding(padding, padding, padding, padding);
            header.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(header) {
            };
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position == 0) {
            TextView header = (TextView) holder.itemView;
            header.setText(headerText);
            // An empty or null header text hides the row with GONE rather than leaving a blank
            // padded line.
            header.setVisibility(TextUtils.isEmpty(headerText) ? View.GONE : View.VISIBLE);
            return;
        }
        super.onBindViewHolder(holder, position);
    }

    @Override
    public NoteHolder createNoteHolder(ViewGroup parent, int viewType) {
        return new NoteHolder(createItemView(parent, viewType), viewType);
    }

    @Override
    public void bindNoteHolder(NoteHolder holder, int position) {
        super.bindNoteHolder(holder, position);
        Note note = getNote(position);
        // Rows whose parent id equals this fixed id get the button set of the first branch below.
        boolean inTrash = "00000002-0000-0000-0000-000000000000".equals(note.parentId);
        if (note.fileType == 0) {
            if (holder.countView != null) {
                holder.countView.setText(String.valueOf(note.childCount));
            }
        } else {
            setTimeText(holder.timeView, DateUtils.formatDate(note.updateTime));
            // Entry type 1 shows its url instead of the summary and has no thumbnail.
            if (note.entryType == 1) {
                setContentText(holder.summaryView, note.url);
                holder.thumbnailView.setVisibility(View.GONE);
            } else {
                setContentText(holder.summaryView, note.summary);
                bindThumbnail(holder.thumbnailView, note);
            }
        }
        // Both branches set the favorite button's visibility because holders are recycled: a row
        // last bound in the first branch would otherwise keep the button hidden.
        if (inTrash) {
            holder.favButton.setVisibility(View.GONE);
            holder.editButton.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sideslip_trash_restore_img_selector));
            holder.deleteButton.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sideslip_trash_delete_img_selector));
        } else {
            holder.favButton.setVisibility(View.VISIBLE);
            holder.favButton.setImageDrawable(SkinLoader.getInstance().getDrawable(NoteUtils.isFavorite(note)
                    ? R.drawable.note_sideslip_fav_selected_img : R.drawable.note_sideslip_fav_normal_img));
            holder.editButton.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sideslip_edit_img));
            holder.deleteButton.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sideslip_delete_img));
        }
        bindNoteState(note, holder);
    }
}
