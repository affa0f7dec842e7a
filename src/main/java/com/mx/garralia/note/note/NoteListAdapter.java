/*
 * Binds one row of the note list, adding per-item settings on top of the shared binding done by
 * the base class's bindNoteHolder. Rows whose parent id equals a fixed id take one path: the side
 * buttons get the trash drawables, the favourite button is hidden, and sync state is shown only
 * when conflictType is non-zero. All other rows get a favourite toggle and the delete button, and
 * always call bindNoteState. In both paths, fileType 0 rows show a child count, and other rows
 * show a date plus either the URL or the summary with a thumbnail.
 */
package com.mx.garralia.note.note;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.mx.garralia.R;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.brisarex.utils.DateUtils;
import com.mx.brisarex.utils.Logger;

public class NoteListAdapter extends NoteBaseListAdapter {

    private static final String TAG = "NoteListAdapter";

    public NoteListAdapter(Context context) {
        super(context);
    }

    @Override
    public NoteHolder createNoteHolder(ViewGroup parent, int viewType) {
        // The same viewType chooses the layout built by createItemView and is passed on to the
        // holder.
        return new NoteHolder(createItemView(parent, viewType), viewType);
    }

    @Override
    public void bindNoteHolder(NoteHolder holder, int position) {
        // The base binding runs first, so every setting below overrides whatever it put on this
        // holder.
        super.bindNoteHolder(holder, position);
        final Note note = getNote(position);
        // items inside the trash folder
        if ("00000002-0000-0000-0000-000000000000".equals(note.parentId)) {
            // fileType 0 rows only get their child count here; time, summary and thumbnail stay as
            // the base binding left them.
            if (note.fileType == 0) {
                holder.countView.setText(String.valueOf(note.childCount));
            } else {
                // entryType 1 rows show the URL in place of a summary and never a thumbnail; in
                // this branch the time goes through setText directly rather than setTimeText.
                if (note.entryType == 1) {
                    setContentText(holder.summaryView, note.url);
                    holder.timeView.setText(DateUtils.formatDate(note.updateTime));
                    holder.thumbnailView.setVisibility(View.GONE);
                } else {
                    setContentText(holder.summaryView, note.summary);
                    bindThumbnail(holder.thumbnailView, note);
                    holder.timeView.setText(DateUtils.formatDate(note.updateTime));
                    holder.linkIconView.setVisibility(View.GONE);
                }
            }
            // In this branch the favourite action is hidden for every row, whatever its conflict
            // state.
            holder.favButton.setVisibility(View.GONE);
            holder.editButton.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sideslip_trash_restore_img_selector));
            holder.deleteButton.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sideslip_trash_delete_img_selector));
            // conflictType 4 swaps the edit button to the conflict confirm image and uses the
            // light title colour; any other value keeps the trash images and the dark colour.
            // Holders are recycled, so both branches set the title colour, and a reused row never
            // keeps the colour from its last binding.
            if (note.conflictType == 4) {
                holder.favButton.setVisibility(View.GONE);
                holder.editButton.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_conflict_confirm_img_pressed));
                int color = SkinLoader.getInstance().getColor(R.color.common_text_black_light);
                holder.titleView.setTextColor(color);
            } else {
                holder.editButton.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sideslip_trash_restore_img_selector));
                holder.deleteButton.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sideslip_trash_delete_img_selector));
                int color = SkinLoader.getInstance().getColor(R.color.common_text_black_dark);
                holder.titleView.setTextColor(color);
            }
            // Rows with conflictType 0 hide the sync state view explicitly, since a recycled
            // holder may still show state from an earlier binding.
            if (note.conflictType != 0) {
                bindNoteState(note, holder);
            } else {
                holder.syncStateView.setVisibility(View.GONE);
            }
        } else {
            // Badge visibility is set both ways, driven by showBadge, so a recycled holder never
            // keeps a stale badge.
            if (note.fileType == 0) {
                holder.countView.setText(String.valueOf(note.childCount));
                if (note.showBadge) {
                    holder.badgeView.setVisibility(View.VISIBLE);
                } else {
                    holder.badgeView.setVisibility(View.GONE);
                }
            } else {
                setTimeText(holder.timeView, "" + DateUtils.formatDate(note.updateTime));
                if (note.entryType == 1) {
                    Logger.logInfo(TAG, "POSITION : " + position + "; url : " + note.url);
                    setContentText(holder.summaryView, note.url);
                    holder.thumbnailView.setVisibility(View.GONE);
                } else {
                    setContentText(holder.summaryView, note.summary);
                    bindThumbnail(holder.thumbnailView, note);
                    holder.linkIconView.setVisibility(View.GONE);
                }
            }
            // The favourite image follows NoteUtils.isFavorite; whether that button is visible at
            // all is decided by the conflict check further down.
            if (NoteUtils.isFavorite(note)) {
                holder.favButton.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sideslip_fav_selected_img));
            } else {
                holder.favButton.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sideslip_fav_normal_img));
            }
            // Delete is made visible and given the normal delete image, replacing trash drawables
            // that a recycled holder may still carry.
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sideslip_delete_img));
            // Same conflictType 4 rule as the trash path, except that the non-conflict case shows
            // the favourite button again and uses the regular edit image.
            if (note.conflictType == 4) {
                holder.favButton.setVisibility(View.GONE);
                holder.editButton.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_conflict_confirm_img_pressed));
                int color = SkinLoader.getInstance().getColor(R.color.common_text_black_light);
                holder.titleView.setTextColor(color);
            } else {
                holder.favButton.setVisibility(View.VISIBLE);
                holder.editButton.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sideslip_edit_img));
                int color = SkinLoader.getInstance().getColor(R.color.common_text_black_dark);
                holder.titleView.setTextColor(color);
            }
            // Unlike the trash path, sync state is bound for every row regardless of conflictType.
            bindNoteState(note, holder);

        }
    }
}
