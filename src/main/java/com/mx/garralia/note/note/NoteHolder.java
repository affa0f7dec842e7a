/*
 * Holds the views of one note-list row, looked up once when the row is created. The view type
 * picks which menu button ids are looked up: 0 takes the folder_ favorite, edit and delete
 * buttons, and any other value takes the note_ ones, so one holder class serves both row layouts.
 * A field is null when its id is missing from the inflated layout, which is why callers such as
 * the search result adapter check countView before setting it.
 */
package com.mx.garralia.note.note;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.garralia.R;

/**
 * One row of a note list: a folder (view type 0) or a note (1). The action buttons (favorite,
 * edit, delete) sit in a menu row that opens with a long press.
 */
public class NoteHolder extends RecyclerView.ViewHolder {
    public final int viewType;
    public final TextView titleView;
    public final TextView summaryView;
    public final TextView timeView;
    public final TextView countView;
    public final ImageView thumbnailView;
    public final View linkIconView;
    public final ImageView syncStateView;
    public final View badgeView;
    public final View menuView;
    public final ImageView favButton;
    public final ImageView editButton;
    public final ImageView deleteButton;

    /**
     * viewType should match the layout itemView was inflated from, or the button fields can come
     * out null.
     */
    public NoteHolder(View itemView, int viewType) {
        super(itemView);
        this.viewType = viewType;
        titleView = (TextView) itemView.findViewById(R.id.note_item_title);
        summaryView = (TextView) itemView.findViewById(R.id.note_item_summary);
        timeView = (TextView) itemView.findViewById(R.id.note_item_time);
        countView = (TextView) itemView.findViewById(R.id.note_item_count);
        thumbnailView = (ImageView) itemView.findViewById(R.id.note_item_thumbnail);
        linkIconView = itemView.findViewById(R.id.note_item_link_icon);
        syncStateView = (ImageView) itemView.findViewById(R.id.note_item_sync_state);
        badgeView = itemView.findViewById(R.id.note_item_badge);
        menuView = itemView.findViewById(R.id.note_item_menu);
        boolean folder = viewType == 0;
        favButton = (ImageView) itemView.findViewById(folder ? R.id.folder_fav_btn : R.id.note_fav_btn);
        editButton = (ImageView) itemView.findViewById(folder ? R.id.folder_edit_btn : R.id.note_edit_btn);
        deleteButton = (ImageView) itemView.findViewById(folder ? R.id.folder_del_btn : R.id.note_del_btn);
    }
}
